package com.zalrafen.service;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The host's camera: takePicture hands the JPEG callback what the camera sees, the file photo.jpg
 * in the stubs.input folder, where Robolectric's camera hands it an empty array (as it still does
 * without that file).
 */
@Implements(Camera.class)
public class ShadowPhotoCamera extends ShadowCamera {
    @RealObject
    private Camera real;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Falls back to stubs/input when no test has set the property.
        File photo = new File(System.getProperty("stubs.input", "stubs/input"), "photo.jpg");
        byte[] seen;
        try {
            // A missing or unreadable photo leaves seen as null.
            seen = photo.isFile() ? Files.readAllBytes(photo.toPath()) : null;
        } catch (IOException e) {
            seen = null;
        }
        // super gets the JPEG callback only when there is no photo. This way the callback runs
        // once, with either the empty array or the photo.
        super.takePicture(shutter, raw, seen == null ? jpeg : null);
        if (seen != null && jpeg != null) {
            jpeg.onPictureTaken(seen, real);
        }
    }
}
