package com.zalrafen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.zalrafen.service.R;
import com.zalrafen.service.ServiceClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Before
    public void addCamera() {
        ServiceClient.addBackCamera();
    }

    /** Starts the activity; the window system then creates the preview's surface. */
    private Activity start(Intent intent) {
        Activity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        ServiceClient.createSurfaces(activity.getWindow().getDecorView());
        return activity;
    }

    /** Clicks the button, then lets the photo be saved and reported. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (id != R.id.shutter_btn) {
                break;
            }
        }
    }

    @Test
    public void shutterSavesThePhotoToExtraOutput() throws IOException {
        File output = new File(Files.createTempDirectory("camera").toFile(), "photo.jpg");
        Intent intent = new Intent("com.zalrafen.camera.IMAGE_CAPTURE").putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        Activity activity = start(intent);
        click(activity, R.id.shutter_btn);
        assertTrue(output.exists());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutExtraOutputThePhotoLandsInPictures() {
        Activity activity = start(new Intent("android.media.action.IMAGE_CAPTURE"));
        click(activity, R.id.shutter_btn);
        File[] photos = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void zoomStaysInRangeAndExitCancels() {
        Activity activity = start(new Intent("com.zalrafen.camera.IMAGE_CAPTURE"));
        CameraPreview preview = activity.findViewById(R.id.camera_preview);
        int zoom = preview.getZoom();
        click(activity, R.id.zoom_out_btn);
        assertEquals(Math.max(zoom - 1, preview.getZoomMin()), preview.getZoom());
        for (int i = 0; i <= preview.getZoomMax(); i++) {
            click(activity, R.id.zoom_in_btn);
        }
        assertEquals(preview.getZoomMax(), preview.getZoom());
        click(activity, R.id.exit_btn);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
