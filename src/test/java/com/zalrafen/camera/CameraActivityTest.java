/*
 * Runs CameraActivity under Robolectric through its launch intents and its shutter, zoom and exit
 * buttons. Each test builds the activity with start, presses buttons with click, and then checks
 * where the photo went, the result code, or the preview's zoom and preview size. Click keeps
 * pumping the main looper until the activity is finishing. Before every test addCamera registers a
 * back camera, so the activity has a camera to open. The intents carry the action
 * "com.zalrafen.camera.IMAGE_CAPTURE", the standard IMAGE_CAPTURE action, or no action at all.
 */
package com.zalrafen.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;

import com.zalrafen.service.R;
import com.zalrafen.service.ServiceClient;
import com.zalrafen.service.ShadowPhotoCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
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
    private ActivityController<CameraActivity> start(Intent intent) {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        // This runs after setup(), so the decor view and the preview inside it already exist when
        // their surfaces are made.
        ServiceClient.createSurfaces(controller.get().getWindow().getDecorView());
        return controller;
    }

    /** Clicks the button, then lets the photo be saved and reported. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // There are at most 200 rounds, each of 10 ms of looper time plus 10 ms of real sleep, so
        // about 4 seconds in all. The loop stops as soon as the activity is finishing. The real
        // sleep lets work on other threads move on between rounds.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Only the shutter needs the wait for a saved photo, so for any other button the loop
            // ends after its first pass.
            if (id != R.id.shutter_btn) {
                break;
            }
        }
    }

    @Test
    public void shutterSavesThePhotoToExtraOutput() throws IOException {
        // Each run gets a fresh temporary folder, so the file can only exist if the activity wrote
        // it.
        File output = new File(Files.createTempDirectory("camera").toFile(), "photo.jpg");
        Intent intent = new Intent("com.zalrafen.camera.IMAGE_CAPTURE").putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        Activity activity = start(intent).get();
        click(activity, R.id.shutter_btn);
        assertTrue(output.exists());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    @Config(shadows = ShadowPhotoCamera.class)
    public void shutterWritesThePhotoToAContentUri() throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // This is a real 64x48 JPEG at quality 90; the test expects exactly these bytes to reach
        // the content URI's stream.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] photo = jpeg.toByteArray();
        Files.write(new File(ServiceClient.inputDir(), "photo.jpg").toPath(), photo);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE").putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Robolectric's ContentResolver shadow hands this stream to any writer that opens the URI,
        // so written collects what the activity saves.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, written);
        Activity activity = start(intent).get();
        click(activity, R.id.shutter_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(photo, written.toByteArray());
    }

    @Test
    public void withoutExtraOutputThePhotoLandsInPictures() {
        Activity activity = start(new Intent("android.media.action.IMAGE_CAPTURE")).get();
        click(activity, R.id.shutter_btn);
        // The assertions below expect exactly one file: IMG_, then eight digits, an underscore,
        // six digits and .jpg.
        File[] photos = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void zoomStaysInRangeAndExitCancels() {
        Activity activity = start(new Intent("com.zalrafen.camera.IMAGE_CAPTURE")).get();
        CameraPreview preview = activity.findViewById(R.id.camera_preview);
        int zoom = preview.getZoom();
        click(activity, R.id.zoom_out_btn);
        // A zoom-out step lowers the level by one but never below getZoomMin. From level 0 with a
        // minimum of 0 it stays at 0.
        assertEquals(Math.max(zoom - 1, preview.getZoomMin()), preview.getZoom());
        // Robolectric's camera has no zoom: only the unzoomed level 0 is valid.
        assertEquals(0, preview.getZoom());
        // This presses zoom-in getZoomMax() + 1 times, one more than the range needs, so the level
        // must stop at the maximum instead of passing it.
        for (int i = 0; i <= preview.getZoomMax(); i++) {
            click(activity, R.id.zoom_in_btn);
        }
        assertEquals(preview.getZoomMax(), preview.getZoom());
        // Exit must finish the activity with RESULT_CANCELED, unlike the shutter, which gives
        // RESULT_OK.
        click(activity, R.id.exit_btn);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void pausingTheBrowseScreenKeepsItOpen() {
        // The intent has no action; pausing alone must not finish the activity.
        ActivityController<CameraActivity> controller = start(new Intent());
        controller.pause();
        assertFalse(controller.get().isFinishing());
        // The camera is released now; focusing it must do nothing.
        ((CameraPreview) controller.get().findViewById(R.id.camera_preview)).doFocus();
    }

    @Test
    public void cameraMountedAt270GetsTheUprightPreviewSizeClosestToTheLayout() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 270;
        // This registers info for camera 0 as a back camera mounted at 270 degrees, so the preview
        // has to turn the offered sizes a quarter turn.
        ShadowCamera.addCameraInfo(0, back);
        CameraPreview preview = start(new Intent()).get().findViewById(R.id.camera_preview);
        // Robolectric's camera offers 320x240 and 640x480; upright in the 320x470 portrait layout,
        // 240x320 is the closer to its height, and the surface stands upright.
        Camera camera = ReflectionHelpers.getField(preview, "mCamera");
        // The preview's private mCamera field is read by reflection to get at the parameters it
        // set.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The parameters hold the size the sensor delivers, 320x240, not the upright 240x320 that
        // the layout was compared with.
        assertEquals(320 + "x" + 240, size.width + "x" + size.height);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        assertTrue(surface.getWidth() + "x" + surface.getHeight(), surface.getHeight() > surface.getWidth());
    }
}
