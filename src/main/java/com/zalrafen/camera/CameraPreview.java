package com.zalrafen.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zalrafen.service.Beeper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback, Camera.AutoFocusCallback
{
	private final static String TAG = CameraPreview.class.getName();

	// A callback interface to notify the caller when a photo has been taken
	public interface OnPhotoTakenListener
	{
		/**
		 * Called when a photo has been taken. The method will be called on the main thread.
		 *
		 * @param success  whether the photo was successfully taken and saved
		 * @param bitmap   the image decoded from the saved file (null on failure)
		 * @param filename file where the image was stored (null on failure)
		 */
		void onPhotoTaken(boolean success, Bitmap bitmap, String filename);
	}

	private int mCameraId = -1;
	private Camera mCamera;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private String mFocusMode;
	private List<Camera.Size> mSupportedPreviewSizes;
	private List<Camera.Size> mSupportedPictureSizes;
	private Camera.Size mPreviewSize;
	private Camera.Size mTempSize;
	private Camera.Size mSurfaceSize;
	private int mCameraDisplayOrientation;
	private Handler mHandler;
	private int mZoom = 2;
	private int mZoomMax = 1;
	private Camera.Parameters mCameraParameters;
	private OnPhotoTakenListener mPhotoTakenListener;
	private String mPhotoFile;
	private boolean mFocusing = false;
	private boolean mTakingPicture = false;
	private View mMask;

	public CameraPreview(Context context)
	{
		super(context);
		initialize();
	}

	public CameraPreview(Context context, AttributeSet attr)
	{
		super(context, attr);
		initialize();
	}

	public CameraPreview(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
		initialize();
	}

	private void initialize()
	{
		mHandler    = new Handler();
		mMask       = new View(getContext());
		mMask.setBackgroundColor(Color.BLACK);
		mMask.setVisibility(View.INVISIBLE);
		addView(mMask);
	}

	/**
	 * Start the camera display.
	 */
	public void start()
	{
		Log.d(TAG, "start");
		getSupportedFeatures();
		createSurface();
		requestLayout();
	}

	/**
	 * Stop the camera display & close camera.
	 */
	public void stop()
	{
		Log.d(TAG, "stop");
		releaseCamera();
	}

	/**
	 * Retrieve the supported features of the camera. The camera is not actually started, and is
	 * closed before exit.
	 */
	private void getSupportedFeatures()
	{
		// Find the total number of cameras available
		int number_of_cameras = Camera.getNumberOfCameras();

		// Find the ID of the back camera
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// No break here, so with several back cameras the last one wins. If none faces back,
		// mCameraId stays -1 and Camera.open fails into the catch below.
		for (int i = 0; i < number_of_cameras; i++)
		{
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				mCameraId = i;
			}
		}

		// Open camera and retrieve parameters
		try
		{
			mCamera = Camera.open(mCameraId);
			mCameraParameters = mCamera.getParameters();
		}
		catch (Exception e)
		{
			Log.w(TAG, "getSupportedFeatures - " + e.getMessage(), e);
			mCamera = null;
			mCameraId = -1;
			return;
		}

		// These sizes are only created once a camera has opened. While they are null, onLayout and
		// calculateSizes return early.
		mSurfaceSize = mCamera.new Size(0, 0);
		mTempSize = mCamera.new Size(0, 0);

		// Determine the camera preview display orientation
		mCameraDisplayOrientation = getCameraDisplayOrientation();

		// Retrieve the supported size for preview and picture
		mSupportedPreviewSizes = mCameraParameters.getSupportedPreviewSizes();
		mSupportedPictureSizes = mCameraParameters.getSupportedPictureSizes();

		// Determine the supported focus mode to use:
		//   1. Prefer "continuous-picture" over "auto"
		//   2. If none of the above is available, use the first supported mode
		List<String> focus_modes = mCameraParameters.getSupportedFocusModes();
		mFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
		if (focus_modes.indexOf(mFocusMode) < 0)
		{
			mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
			// This assumes at least one focus mode is reported. With an empty list, get(0) throws.
			if (focus_modes.indexOf(mFocusMode) < 0) mFocusMode = focus_modes.get(0);
		}
		Log.d(TAG, "focus mode: " + mFocusMode);

		// Retrieve supported zoom levels
		mZoomMax = mCameraParameters.getMaxZoom();

		// Close the camera
		releaseCamera();
	}


	/**
	 * Create a surface for displaying the camera feed, which is created asynchronously.
	 */
	private void createSurface()
	{
		Log.d(TAG, "createSurface");
		
		// Create a surface view for the camera preview
		mSurfaceView = new SurfaceView(getContext());
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);

		// Add the SurfaceView to the layout; surfaceCreated() is called once the surface is ready
		addView(mSurfaceView);
		// The mask must stay above the SurfaceView added after it, so it can black out the preview
		// during capture.
		mMask.bringToFront();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d(TAG, "surfaceCreated");
		// Run our camera initialization on the handler
		mHandler.post(new Runnable()
		{
			public void run()
			{
				openCamera();
			}
		});
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d(TAG, "surfaceDestroyed");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		Log.d(TAG, "surfaceChanged");
	}

	/**
	 * Open the camera and start the preview.  The SurfaceView must have been created and made
	 * visible to work properly.
	 */
	private void openCamera()
	{
		if (mCamera != null)
		{
			Log.w(TAG, "openCamera - camera already created");
			return;
		}
		Log.d(TAG, "openCamera");
		
		try
		{
			// Open camera and retrieve its parameters
			mFocusing = false;
			mCamera = Camera.open(mCameraId);
			mCameraParameters = mCamera.getParameters();

			// Set the surface view as the preview display and the display orientation
			mCamera.setPreviewDisplay(mSurfaceHolder);
			mCamera.setDisplayOrientation(mCameraDisplayOrientation);

			// Set preview & picture sizes.  Preview sizes must have the same ratio as the layout to
			// avoid stretched frames.
			setPreviewSize();
			setPictureSize();

			// Set zoom
			setZoom(mZoom);

			// Start the camera preview
			startCameraPreview();

			// Initiate auto-focus
			doFocus();
		}
		catch (Exception e)
		{
			Log.w(TAG, "openCamera - " + e.getMessage(), e);
		}
	}

	/**
	 * Release camera and related resources.
	 */
	private void releaseCamera()
	{
		Log.d(TAG, "releaseCamera");
		// The preview is stopped before release, and the camera handle is nulled so that
		// openCamera can run again. The callback and view are also dropped, so a later start()
		// creates a fresh surface.
		if (mCamera != null)
		{
			// Stop preview and release camera resources
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			mTakingPicture = false;
		}
		if (mSurfaceHolder != null)
		{
			// Remove our callback
			mSurfaceHolder.removeCallback(this);
			mSurfaceHolder = null;
		}
		if (mSurfaceView != null)
		{
			// Remove SurfaceView from the layout
			removeView(mSurfaceView);
			mSurfaceView = null;
		}
	}

	/**
	 * Calculate the camera preview display orientation, taking into account the screen rotation and
	 * camera orientation.
	 *
	 * @return camera rotation to ensure proper camera preview orientation
	 */
	private int getCameraDisplayOrientation()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		int rotation = getDisplayRotation();
		int degrees = 0;

		boolean is_facing_front = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		if (is_facing_front)
		{
			// Front camera: the preview is mirrored, so the rotation is added and then negated.
			// E.g. sensor 270 and rotation 90 gives (270+90)%360 = 0, then (360-0)%360 = 0.
			degrees = (info.orientation + rotation) % 360;
			degrees = (360 - degrees) % 360;  // compensate the mirror
		}
		else
		{
			// Back camera: the sensor orientation minus the screen rotation, with 360 added before
			// the modulo so the result never goes negative. E.g. sensor 90 and rotation 270 gives
			// (90-270+360)%360 = 180.
			degrees = (info.orientation - rotation + 360) % 360;
		}

		Log.d(TAG, "getCameraDisplayOrientation - info.orientation: " + info.orientation +
				", rotation: " + rotation + ", result: " + degrees);
		return degrees;
	}

	/**
	 * Get the rotation of the screen from its "natural" orientation. The returned value is one of
	 * {0, 90, 180, 270}.
	 *
	 * @return current screen display rotation
	 */
	private int getDisplayRotation()
	{
		WindowManager window_manager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = window_manager.getDefaultDisplay();
		int rotation = display.getRotation();
		int degrees = 0;

		switch (rotation)
		{
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		return degrees;
	}

	/**
	 * Change the measured dimensions of this View. Invoked by a parent ViewGroup to determine the
	 * size this view should be.
	 *
	 * @param width_measure_spec  layout information about the width
	 * @param height_measure_spec layout information about the height
	 */
	@Override
	protected void onMeasure(int width_measure_spec, int height_measure_spec)
	{
		// Get suggested width & height
		int width = resolveSize(getSuggestedMinimumWidth(), width_measure_spec);
		int height = resolveSize(getSuggestedMinimumHeight(), height_measure_spec);
		
		// Set actual width & height
		setMeasuredDimension(width, height);
	}

	/**
	 * Called from layout when this view should assign a size and position to each of its children.
	 *
	 * @param changed whether this is a new size or position for this view
	 * @param l       left position, relative to parent
	 * @param t       top position, relative to parent
	 * @param r       right position, relative to parent
	 * @param b       bottom position, relative to parent
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (mSurfaceView == null || mSurfaceSize == null)
		{
			Log.d(TAG, "onLayout - mSurfaceView == null");
			return;
		}

		Log.v(TAG, "onLayout - changed: " + changed + ", l:" + l + ", t: " + t + ", r: " + r + ", b: " + b);

		// Calculate the surface size based on the actual layout size
		calculateSizes(r - l, b - t);

		// Calculate centered position for the surface
		int left = (r - l - mSurfaceSize.width) / 2;
		int right = left + mSurfaceSize.width;
		int top = (b - t - mSurfaceSize.height) / 2;
		int bottom = top + mSurfaceSize.height;
		Log.v(TAG, "onLayout - surface_view    l:" + left + ", t: " + top + ", r: " + right + ", b: " + bottom);
		Log.v(TAG, "onLayout - current  l:" + mSurfaceView.getLeft() + ", t: " + mSurfaceView.getTop() + ", r: " + mSurfaceView.getRight() + ", b: " + mSurfaceView.getBottom());

		// Layout the surface at the centered position
		if (mSurfaceView.getLeft() != left || mSurfaceView.getRight() != right || mSurfaceView.getTop() != top || mSurfaceView.getBottom() != bottom)
		{
			mSurfaceView.layout(left, top, right, bottom);
			mMask.layout(left, top, right, bottom);
		}
	}

	/**
	 * Calculate the size of the camera preview surface and the camera preview display size.  The
	 * camera preview is selected to have an aspect ratio as close as possible to the layout size
	 * and a height as close as possible to the layout height.
	 *
	 * @param layout_width  width of the actual size of the view
	 * @param layout_height height of the actual size of the view
	 */
	private void calculateSizes(int layout_width, int layout_height)
	{
		if (mSupportedPreviewSizes == null || mSurfaceSize == null) return;

		// Find the camera preview size that best matches the layout size
		double picture_ratio =(double)layout_width/layout_height;
		double min_ratio_diff = Double.MAX_VALUE;
		double min_height_diff = Double.MAX_VALUE;
		Camera.Size new_preview_size = null;
		for (Camera.Size s : mSupportedPreviewSizes)
		{
			// Swap the width and height when the preview display is rotated by 90 or 270 degrees
			if (mCameraDisplayOrientation % 180 == 90)
			{
				mTempSize.width = s.height;
				mTempSize.height = s.width;
			}
			else
			{
				mTempSize.width = s.width;
				mTempSize.height = s.height;
			}

			double ratio = (double) mTempSize.width/mTempSize.height;
			double ratio_diff = Math.abs(ratio - picture_ratio);
			// Sizes whose ratio is more than 0.1 worse than the best so far are skipped. Sizes
			// within 0.1 of it compete on height, so a slightly worse ratio can still win if its
			// height is closer to the layout height.
			if (ratio_diff > min_ratio_diff + 0.1) continue;

			// If this size's ratio is much better that all other ratios, start over and take
			// this size regardless its height.
			if (ratio_diff < min_ratio_diff - 0.1) min_height_diff = Double.MAX_VALUE;

			double height_diff = Math.abs(mTempSize.height - layout_height);
			if (height_diff > min_height_diff) continue;

			// mTempSize is one shared object that is overwritten on every iteration, so the
			// winning size is copied into a Size of its own (a fresh one from the parameters),
			// which mPreviewSize can then keep.
			new_preview_size = mCameraParameters.getPreviewSize();
			new_preview_size.width = mTempSize.width;
			new_preview_size.height = mTempSize.height;
			min_height_diff = height_diff;
			min_ratio_diff = ratio_diff;
		}

		// Update the preview size if it changed and set the new camera preview size
		if (!new_preview_size.equals(mPreviewSize))
		{
			mPreviewSize = new_preview_size;
			setPreviewSize();
			requestLayout();
		}

		// Calculate the surface size for the selected camera preview size.  Limit the surface size
		// to available size.
		double preview_ratio = (double) mPreviewSize.width/mPreviewSize.height;
		double surface_ratio = (double)layout_width/layout_height;
		// When the layout is wider than the preview ratio (a tolerance of 0.01 counts as equal),
		// the surface fills the height and the width is reduced. Otherwise it fills the width.
		// E.g. a 1280x720 layout with a 4:3 preview gives 960x720.
		if (surface_ratio - preview_ratio > -0.01)
		{
			mSurfaceSize.width  = (int)(layout_height*preview_ratio);
			mSurfaceSize.height = layout_height;
		}
		else
		{
			mSurfaceSize.height  = (int)(layout_width/preview_ratio);
			mSurfaceSize.width = layout_width;
		}
	}

	/**
	 * Resize the camera preview.
	 */
	private void setPreviewSize()
	{
		if (mCamera != null && mPreviewSize != null)
		{
			int width = mPreviewSize.width;
			int height = mPreviewSize.height;
			// An orientation of 90 or 270 swaps the axes, matching calculateSizes. Here the
			// swap undoes calculateSizes' swap, so the camera receives its native width and
			// height.
			if (mCameraDisplayOrientation % 180 == 90)
			{
				width = height;
				height = mPreviewSize.width;
			}
			mCameraParameters.setPreviewSize(width, height);
			mCamera.setParameters(mCameraParameters);
		}
	}

	/**
	 * Set the picture size. Use the first supported size.
	 */
	private void setPictureSize()
	{
		if (mCamera != null && mSupportedPictureSizes != null)
		{
			Camera.Size size = mSupportedPictureSizes.get(0);
			mCameraParameters.setPictureSize(size.width, size.height);
			mCamera.setParameters(mCameraParameters);
		}
	}

	/**
	 * Start camera preview.
	 */
	public void startCameraPreview()
	{
		if (mCamera != null)
		{
			mMask.setVisibility(View.INVISIBLE);
			mCamera.startPreview();
		}
	}

	public int getZoom()
	{
		return mZoom;
	}
	public int getZoomMin()
	{
		return 0;
	}
	public int getZoomMax()
	{
		return mZoomMax;
	}
	public void zoomIn()
	{
		setZoom(mZoom + 1);
	}
	public void zoomOut()
	{
		setZoom(mZoom - 1);
	}
	private void setZoom(int zoom)
	{
		// Ensure that zoom is within supported limits
		mZoom = Math.min(zoom, mZoomMax);
		mZoom = Math.max(mZoom, 0);

		// Apply the new zoom
		if (mCamera != null)
		{
			mCameraParameters.setZoom(mZoom);
			mCamera.setParameters(mCameraParameters);
		}
	}

	/**
	 * Initiate camera auto-focus.
	 */
	public void doFocus()
	{
		// mCameraParameters remains set after the camera is released, so the camera itself is checked.
		if (mCamera == null)
		{
			Log.w(TAG, "doFocus - mCamera = null");
		}
		else
		{
			mCameraParameters.setFocusMode(mFocusMode);
			mCamera.setParameters(mCameraParameters);
			// Only AUTO mode needs the repeated autoFocus cycle, which re-arms itself from
			// onAutoFocus. Continuous modes focus by themselves.
			if (mFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO))
			{
				mHandler.postDelayed(runAutoFocus, AUTO_FOCUS_DELAY);
			}
		}
	}

	/**
	 * Callback for auto-focus, used when focus mode is AUTO
	 *
	 * @param success   whether focus was successful
	 * @param camera    camera issuing the callback
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		Log.v(TAG, "onAutoFocus");
		// The flag is cleared before re-posting, so the next runAutoFocus may call autoFocus
		// again.
		mFocusing = false;
		if (mFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO))
		{
			mHandler.postDelayed(runAutoFocus, AUTO_FOCUS_DELAY);
		}
	}

	/**
	 * Delayed auto-focus.
	 */
	private static int AUTO_FOCUS_DELAY = 2000;  // in milliseconds
	private Runnable runAutoFocus = new Runnable()
	{
		public void run()
		{
			// mFocusing prevents overlapping autoFocus calls, and the null check stops the cycle
			// after releaseCamera.
			if (!mFocusing && mCamera != null)
			{
				Log.v(TAG, "runAutoFocus");
				mFocusing = true;
				try
				{
					mCamera.autoFocus(CameraPreview.this);
				}
				catch (RuntimeException e)
				{
					Log.w(TAG, "runAutoFocus - " + e.getMessage());
					// If auto-focus cannot be started, report success so the focus cycle goes on.
					Log.d(TAG, "fake onAutoFocus success");
					// Reporting success here keeps the periodic focus cycle going even when
					// autoFocus throws.
					CameraPreview.this.onAutoFocus(true, mCamera);
				}
			}
		}
	};

	/**
	 * Callback used to signal the moment of actual image capture.
	 */
	Camera.ShutterCallback shutterCallback= new Camera.ShutterCallback()
	{
		public void onShutter()
		{
			// Play shutter click sound
			Beeper.getInstance().click();
		}
	};

	/**
	 * Handles data for jpeg picture.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback()
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
			new SavePhotoTask().execute(data);

			// Start the camera preview automatically unless the application defined its own photo
			// taken listener.
			if (mPhotoTakenListener == null) startCameraPreview();
		}
	};


	/**
	 * Register a listener to be notified when a photo has been taken. The listener's
	 * onPhotoTaken() method will be called from the main thread.
	 *
	 * @param listener photo taken listener
	 */
	public void setPhotoTakenListener(OnPhotoTakenListener listener)
	{
		mPhotoTakenListener = listener;
	}

	/**
	 * Set the file where the photo must be stored.
	 *
	 * @param photo_file full path and name to the file where the photo must be saved
	 */
	public void setPhotoFile(String photo_file)
	{
		mPhotoFile = photo_file;
	}

	/**
	 * Whether a picture is being taken, from takePicture() until its listener is notified.
	 *
	 * @return true while a photo taken has not been reported yet
	 */
	public boolean isTakingPicture()
	{
		return mTakingPicture;
	}

	/**
	 * Take a picture asynchronously. A photo taken listener must have been set; it is notified of
	 * completion and the camera preview is NOT automatically restarted. Without a listener, no
	 * picture is taken.
	 */
	public void takePicture()
	{
		if (mCamera != null && mPhotoTakenListener != null)
		{
			try
			{
				// Show the black mask before starting photo capture; the photo is saved
				// asynchronously by SavePhotoTask
				mMask.setVisibility(View.VISIBLE);
				// The mask is shown first so the frozen frame is hidden until startCameraPreview
				// makes it invisible again.
				mCamera.takePicture(shutterCallback, null, jpegCallback);
				mTakingPicture = true;
			}
			catch (Exception e)
			{
				Log.w(TAG, "takePicture - " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Task to save a photo asynchronously.
	 */
	class SavePhotoTask extends AsyncTask<byte[], Void, Void>
	{
		File photo_file;

		@Override
		protected Void doInBackground(byte[]... jpeg)
		{
			// Save photo to file
			photo_file = getPhotoFile();
			// A null file skips writing, and onPostExecute then reports failure.
			if (photo_file == null) return null;
			String[] paths = new String[] { photo_file.getAbsolutePath() };
			try
			{
				try (FileOutputStream fos = new FileOutputStream(photo_file.getPath()))
				{
					fos.write(jpeg[0]);
				}
				Log.d(TAG, "savePhoto - " + photo_file.getAbsolutePath());

				// Connect to the media scanner to update the new file
				MediaScannerConnection.scanFile(CameraPreview.this.getContext(), paths, null, null);
			}
			catch(Exception e)
			{
				Log.e("PictureDemo", "Exception in photoCallback", e);
				// Clearing the file makes onPostExecute report failure to the listener.
				photo_file = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			mTakingPicture = false;
			if (mPhotoTakenListener != null)
			{
				if (photo_file == null)
				{
					mPhotoTakenListener.onPhotoTaken(false, null, null);
				}
				else
				{
					// The bitmap is decoded on the main thread, sized to the current surface.
					Bitmap bitmap = decodeBitmap(photo_file.getPath(), mSurfaceSize.width, mSurfaceSize.height);
					mPhotoTakenListener.onPhotoTaken(true, bitmap, photo_file.getPath());
				}
			}
		}
	}


	/**
	 * Obtain the file where the camera photo must be saved. If we have a specific file as passed
	 * from the caller through setPhotoFile(), just return this file. Otherwise, return a unique
	 * file in the external storage directory.
	 *
	 * @return File where to save the camera photo - null if failed
	 */
	private File getPhotoFile()
	{
		File file;
		if (mPhotoFile == null || mPhotoFile.isEmpty())
		{
			File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
			if (!dir.exists() && !dir.mkdirs())
			{
				Log.w(TAG, "getPhotoFileFile - failed to create directory " + dir.getPath());
				return null;
			}
			// The timestamp has a resolution of one second, so two captures within the same second
			// map to the same name.
			String time_stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			file = new File(dir.getPath() + File.separator + "IMG_" + time_stamp + ".jpg");
		}
		else
		{
			file = new File(mPhotoFile);
		}

		// Make sure that the file does not exist
		file.delete();
		return file;
	}

	/**
	 * Create a bitmap from a file approximately sized for the target width and height. This
	 * method scales down the bitmap to fit in the given bounds.
	 *
	 * @param path Path of the file from which to create a bitmap
	 * @param width Desired target width
	 * @param height Desired target height
	 *
	 * @return bitmap of requested size or null if failed
	 */
	public static Bitmap decodeBitmap(String path, int width, int height)
	{
		// First decode the source to desired image bounds
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Find the reduction with minimal difference with the target bounds.
		Boolean reduction_on_height = (Math.abs(options.outHeight - height) >= Math.abs(options.outWidth - width));

		// Only scale down images whose width*height reaches 8192 (2 bytes per pixel).
		double max_image_size = 16384;
		// Scale down only when width*height*2 reaches 16384, i.e. images of 8192 pixels or more.
		// The sample size is the largest power of two not above the integer ratio on the chosen
		// axis; e.g. a 3264-high source for a 480-high target gives 3264/480 = 6, floor(log2 6) =
		// 2, so inSampleSize 4. When the source is smaller than the target, integer division
		// yields 0, log gives negative infinity and the cast gives 0, which BitmapFactory treats
		// like 1.
		if (options.outHeight*options.outWidth*2 >= max_image_size)
			options.inSampleSize = (int) Math.pow(2d, Math.floor(
					Math.log(reduction_on_height?(double)(options.outHeight/height):(double)(options.outWidth/width)) / Math.log(2d)));

		Log.d(TAG, "decodeBitmap: " + path + ", w: " + width + ", h:" + height);

		// Decode for real
		options.inJustDecodeBounds = false;
		// RGB_565 uses 2 bytes per pixel, which is the factor in the size test above.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inTempStorage = new byte[16 * 1024];
		Bitmap bitmap = null;
		try
		{
			bitmap = BitmapFactory.decodeFile(path, options);
		}
		catch (OutOfMemoryError e)
		{
			// Ignore this error and just don't display a bitmap
			Log.e(TAG, "decodeBitmap failed: " + path, e);
		}
		catch (Exception e)
		{
			Log.w(TAG, "decodeBitmap failed: " + path + ", " + e.getMessage());
		}
		return bitmap;
	}
}
