package com.zalrafen.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zalrafen.service.R;

/**
 * Class that controls the UI layout for camera preview.
 **/
public class CameraControls extends RelativeLayout {
    /**
     * Constant value holding class name for logging tool.
     */
    private static final String TAG = CameraControls.class.getName();

    /**
     * View object of shutter button to register user's click.
     */
    private Button mShutterBtn;

    /**
     * View object of exit button to register user's click.
     */
    private Button mExitBtn;

    /**
     * View object of zoom-in button to register user's click.
     */
    private Button mZoomInBtn;

    /**
     * View object of zoom-out button to register user's click.
     */
    private Button mZoomOutBtn;

    /**
     * Camera Preview object reference, to call methods such as startPreview
     * and stop.
     */
    private CameraPreview mCameraPreview;

    /**
     * Object reference to OnPhotoTakenListener event callback listener.
     */
    private CameraPreview.OnPhotoTakenListener mPhotoTakenListener;

    /**
     * Default constructor.
     *
     * @param context Context of the application to bind this object to.
     */
    public CameraControls(Context context) {
        super(context);
        initialize();
    }

    /**
     * Constructor used when inflating from XML.
     *
     * @param context Context of the application to bind this object to.
     * @param attrs Attributes set...
     */
    public CameraControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Constructor used when inflating from XML with a style.
     *
     * @param context Context of the application to bind this object to.
     * @param attrs Attributes set...
     * @param defStyle Default style to be used.
     */
    public CameraControls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Method to initialize/setup object members, view and callbacks.
     */
    private void initialize() {
        Log.d(TAG, "initialize");

        // inflate the layout for camera controls
        LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.camera_controls, this, true);

        // setup Shutter button
        mShutterBtn = findViewById(R.id.shutter_btn);
        mShutterBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraControls.this.takePicture();
            }
        });

        // setup exit button
        mExitBtn = findViewById(R.id.exit_btn);
        mExitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit stops the preview and reports a failed capture to the listener; that
                // listener is the activity, and it then finishes.
                CameraControls.this.stopPreview();
                if (mPhotoTakenListener != null) {
                    mPhotoTakenListener.onPhotoTaken(false, null, null);
                }
            }
        });

        // setup zoom-in button
        mZoomInBtn = findViewById(R.id.zoom_in_btn);
        mZoomInBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraControls.this.zoomIn();
            }
        });

        // setup zoom-out button
        mZoomOutBtn = findViewById(R.id.zoom_out_btn);
        mZoomOutBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraControls.this.zoomOut();
            }
        });
    }

    /**
     * Update the state of the zoom-in and zoom out buttons, based on if user
     * can still zoom in or out.
     */
    private void updateButtons() {
        if (mCameraPreview != null) {
            int zoom = mCameraPreview.getZoom();
            // Exact equality is used, so the buttons disable only when the zoom lands exactly on
            // the limit.
            mZoomInBtn.setEnabled(zoom != mCameraPreview.getZoomMax());
            mZoomOutBtn.setEnabled(zoom != mCameraPreview.getZoomMin());
        }
    }

    /**
     * Set Camera Preview reference.
     *
     * @param camera_preview The CameraPreview object used by this CameraControl.
     */
    public void setCameraPreview(CameraPreview camera_preview) {
        mCameraPreview = camera_preview;
    }

    /**
     * Set the OnPhotoTakenListener event callback listener.
     *
     * @param photoTakenListener Object used to set callback listener for
     *                           photo taken event.
     */
    public void setPhotoTakenListener(CameraPreview.OnPhotoTakenListener photoTakenListener) {
        mPhotoTakenListener = photoTakenListener;
    }

    /**
     * Start camera preview.
     */
    public void startPreview() {
        if (mCameraPreview != null) {
            // The listener is passed to the preview on every start, so it must be set before
            // startPreview is called.
            mCameraPreview.setPhotoTakenListener(mPhotoTakenListener);
            mCameraPreview.start();
            mCameraPreview.setVisibility(View.VISIBLE);
            setVisibility(View.VISIBLE);
            updateButtons();
        }
    }

    /**
     * Stop camera preview.
     */
    public void stopPreview() {
        if (mCameraPreview != null) {
            boolean capture_pending = mCameraPreview.isTakingPicture();
            mCameraPreview.stop();
            mCameraPreview.setVisibility(View.GONE);
            setVisibility(View.GONE);

            // If for some reason the interface is still waiting for a
            // capture, call the callback to return the result.
            if (capture_pending && mPhotoTakenListener != null) {
                mPhotoTakenListener.onPhotoTaken(false, null, null);
            }
        }
    }

    /**
     * Programmatically take picture.
     */
    private void takePicture() {
        if (mCameraPreview != null) {
            mCameraPreview.takePicture();
            // The controls are hidden while the capture runs; startCameraPreview shows them again
            // once the photo is taken.
            setVisibility(View.GONE);
        }
    }

    /**
     * Restart the camera preview after a photo was taken.
     */
    public void startCameraPreview() {
        setVisibility(View.VISIBLE);
        // Unlike the other methods, there is no null check here, so setCameraPreview must be
        // called first.
        mCameraPreview.startCameraPreview();
    }

    /**
     * Increase camera zoom level and update buttons so they are re-enabled for
     * further zoom-in or out of camera.
     */
    private void zoomIn() {
        if (mCameraPreview != null) {
            mCameraPreview.zoomIn();
            updateButtons();
        }
    }

    /**
     * Decrease camera zoom level and update buttons so they are re-enabled for
     * further zoom-in or out of camera.
     */
    private void zoomOut() {
        if (mCameraPreview != null) {
            mCameraPreview.zoomOut();
            updateButtons();
        }
    }
}
