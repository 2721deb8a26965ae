package com.zalrafen.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.zalrafen.service.R;
import com.zalrimex.ServiceConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is the activity used by ZalraFen camera service.
 **/
public class CameraActivity extends Activity implements CameraPreview.OnPhotoTakenListener {
    /**
     * Constant used for logging.
     */
    private static final String TAG = CameraActivity.class.getName();

    /**
     * Object reference to class that controls camera preview UI layout.
     */
    private CameraControls camera_controls;

    /**
     * Object reference to class that handles the hardware camera preview.
     */
    private CameraPreview camera_preview;

    /** True if this activity was started with an image capture action. */
	private boolean is_action_image_capture = false;

    /** The caller's content URI for the photo, written once the photo is taken; else null. */
    private Uri output_uri = null;

    /**
     * Activity onCreate() override method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Initialize camera preview UI.
        try {
            setContentView(R.layout.activity_camera);
            camera_preview = findViewById(R.id.camera_preview);
            camera_controls = findViewById(R.id.camera_controls);
            camera_controls.setCameraPreview(camera_preview);
            camera_controls.setPhotoTakenListener(this);
        }
        catch (Exception ex) {
            Log.d(TAG, "setContenView - " + ex.getMessage(), ex);
        }

        // Process intent which started this activity. Need to see if this
        // activity was started with the standard Android image capture action
        // or the ZalraFen specific one.

        Intent intent = getIntent();
        String action = intent.getAction();

        // Both the app-specific action and the standard Android capture action go down the
        // one-shot capture-and-return path.
        if (ServiceConstants.CREDENCE_IMAGE_CAPTURE.equals(action) ||
            MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
			Log.d(TAG, "onCreate - is image capture");
            is_action_image_capture = true;
            // get external storage output
            String output_file = null;
            if(intent.getExtras() != null) {
                Uri uri = (Uri)intent.getExtras().get(MediaStore.EXTRA_OUTPUT);
                // A content URI is no file path: the photo goes to a file in the app's cache first.
                if(uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    output_uri = uri;
                    output_file = new File(getCacheDir(), "capture.jpg").getPath();
                }
                else if(uri != null) {
                    output_file = uri.getPath();
                }
            }
            // When the intent has no EXTRA_OUTPUT, null is passed. If layout inflation failed
            // above, camera_preview is null and this throws.
            camera_preview.setPhotoFile(output_file);
        }
    }

    /**
     * Activity onResume() override method.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Start camera preview.
        camera_controls.startPreview();
    }

    /**
     * Activity onPause() override method.
     */
    @Override
    protected void onPause() {
        // Stop camera preview.
        camera_controls.stopPreview();

        super.onPause();
    }

    /**
     * Event called after a picture was taken.
     */
    @Override
    public void onPhotoTaken(boolean ok, Bitmap bm, String photoPathname) {

        // A capture request always finishes with a result. Otherwise only a failure or exit closes
        // the activity, and a success starts the preview again for the next shot.
        if (is_action_image_capture) {
            // return result of action
            Intent result = new Intent();
            if(ok && output_uri != null) {
                try (InputStream in = new FileInputStream(photoPathname);
                     OutputStream out = getContentResolver().openOutputStream(output_uri)) {
                    byte[] buffer = new byte[16 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                catch (Exception ex) {
                    Log.w(TAG, "onPhotoTaken - " + ex.getMessage(), ex);
                    ok = false;
                }
            }
            if(ok) {
                // The result Intent carries no data; the caller reads the image from the
                // EXTRA_OUTPUT file or content URI it supplied.
                setResult(RESULT_OK, result);
            }
            else {
                setResult(RESULT_CANCELED, result);
            }
            finish();
        }
        else if (!ok) {
            finish();
        }
        else {
            // restart preview
            camera_controls.startCameraPreview();
        }
    }
}
