/*
 * Drives a USB iris scanner through the CMI SDK and reports progress, previews and results to the
 * bound client as Messages sent through CredenceService. execute resets state and starts a thread
 * that checks the USB bus. Once a supported scanner with permission is found, each later step is
 * posted to a Handler, so the chain runs: create the SDK handle, read device info, open the
 * device, start capture, then poll events every POST_DELAY ms until the final images are selected.
 * Any failure, cancel or unbind goes through doClose, which cancels pending steps, frees capture
 * memory, closes the device and destroys the SDK handle, so the next execute starts from scratch.
 * A timeout controller marks the opening phase, and openDevice ends that phase.
 */
package com.zalrafen.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talvato.sdk.BMTMode;
import com.talvato.sdk.CMI;
import com.talvato.sdk.DMEvent;
import com.talvato.sdk.DeviceInfo;
import com.talvato.sdk.DeviceModel;
import com.talvato.sdk.Event;
import com.talvato.sdk.ImageInfo;
import com.talvato.sdk.Version;
import com.talvato.sdk.WhichEye;
import com.zalrafen.zendesk.BugReportManager;
import com.zalrimex.ServiceConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Implements the service's controller callbacks; execute is the entry for a capture, and the later
 * capture steps are reached from it through the Handler chain.
 */
public class IrisController implements CredenceService.ServiceController {
    private static final String TAG = IrisController.class.getName();
    /** Action for receiving custom USB permission broadcasts. */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /** Poll for USB iris scanner after x seconds. */
    private static final int RETRY_DELAY = 1000;//1 secondes
    /**
     * Delay in milliseconds between chained Handler steps and between event polls; with
     * MAX_READ_FAILURES of 50, a run of failed reads spans at least 50 × 40 = 2000 ms before
     * capture is restarted.
     */
    private static final int POST_DELAY = 40;
    /** USB vendor and product IDs of the supported iris scanners. */
    private static final int VENDOR_ID = 0x24c4;//9412;
    /**
     * Both supported models share this vendor ID and differ only in product ID; isSupported and
     * isPeripheralAvailable accept either PRODUCT_ID or PRODUCT_ID_OLD.
     */
    private static final int PRODUCT_ID = 0xc001; //49153;
    private static final int VENDOR_ID_OLD = 0x24c4;
    private static final int PRODUCT_ID_OLD = 0xc002;

    private static final int READ_DME_EVENT_TIMEOUT = 5000;
    /**
     * Number of consecutive failed readEvent polls tolerated before readEvent restarts capture;
     * any successful read sets the count back to 0.
     */
    private static final int MAX_READ_FAILURES = 50;
    /**
     * Static, so shared by every instance; execute resets it to 0, and getDeviceInfo retries after
     * failed reads 1 to 3 and reports failure on the fourth.
     */
    private static int deviceinfo_retry_count = 0;
    private static final int DEVICEINFO_RETRIES = 3;
    private static final String LEFT_FILENAME = "leftIris.png";
    private static final String RIGHT_FILENAME = "rightIris.png";
    private static final String DEBUG_FILENAME = "IrisDebug.txt";
    /**
     * Static counter of bus checks, reset to 1 by execute and only shown in the run_check_device
     * log line.
     */
    private static int retry_count = 1;
    private Bitmap left_bitmap = null;
    private Bitmap right_bitmap = null;
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * the controller; every step after the first bus check runs there.
     */
    private Handler handler = new Handler();
    /**
     * WhichEye value chosen by execute; passed to the SDK in startCapture, and used to pick which
     * bitmaps go into preview messages and how the result status is worded.
     */
    private int which_eye;
    /** USB manager used to connect or disconnect from USB devices. */
    private UsbManager mUsbManager;
    /** Pending intent to be sent to the USB manager when asking for USB permission. */
    private PendingIntent mPermissionIntent;
    /**
     * True only when the last isDeviceAvailable found the scanner with permission; cleared at the
     * start of each check, on failure paths and by doStop, and otherwise only read for logging by
     * the receiver.
     */
    private boolean mIsUSBbusInitialized = false;
    private DeviceAttachedReceiver mUsbReceiver;
    /**
     * SDK handle, where 0 means none exists; this makes createCmiIris create a handle and makes
     * doClose skip destroyCMIris.
     */
    private int cmi_iris = 0;
    /**
     * Cached from the first successful DMEvent read; getDeviceInfo skips the read while it is set,
     * and doClose clears it when it closes an opened device.
     */
    private DeviceInfo device_info = null;
    /**
     * Guards doStartSession, so a repeat start does not create a second chain; cleared by execute
     * and by doStop.
     */
    private boolean session_started;
    private boolean device_opened = false;
    /**
     * Native buffer from CMI.malloc, sized by CMI.getBufferSize; held here until doStop passes it
     * to CMI.free.
     */
    private ByteBuffer capture_buffer = null;
    /**
     * Whether the SDK capture is running; readEvent stops polling when it is false, and doStop
     * calls CMI.stopCapture only when it is true.
     */
    private boolean capture_started = false;
    /**
     * Whether the client has been told that capture is running; onCancel uses it to send a Capture
     * Stopped status, and it is cleared once final images are selected.
     */
    private boolean capturing = false;
    /**
     * True from OpenTimeoutController.StartTimer until StopTimer or a timeout; onCancel treats an
     * opening scanner like an opened one.
     */
    private boolean isOpening = false;
    /**
     * Counts startCapture calls since openDevice; a second call without a reset, which is what
     * happens when readEvent restarts capture, fails the request.
     */
    private int retry_attempt = 0;
    private int read_failures = 0;
    private String left_filepath;
    private String right_filepath;
    private String debug_filepath;
    /**
     * Volatile because doClose, isDeviceAvailable and the timeout callback set it, while
     * run_check_device reads it, possibly on openScannerThread.
     */
    private volatile boolean stopThread = false;
    private CredenceService service;
    /**
     * Thread that runs the first bus check; doClose and the timeout interrupt it and then set this
     * field to null.
     */
    private Thread openScannerThread;
    /**
     * Starts and stops the open-phase timer and flips isOpening along with it.
     */
    private OpenTimeoutController apiTimeoutController = new OpenTimeoutController();
    /**
     * Whether the device check has already run once. Permission is only requested from the
     * second check on.
     */
    private boolean permissions_first_time = false;
    /**
     * Bus check loop. When the scanner is ready it posts the session start; otherwise it re-posts
     * itself after RETRY_DELAY ms. Setting stopThread ends the loop at either check. Retries go
     * through handler, so only the first check runs on openScannerThread.
     */
    private Runnable run_check_device = new Runnable() {
        public void run() {
            Log.d(TAG, "run_check_device: checking for device on bus before preceding - " +
                    retry_count);
            if (!stopThread) {
                if (isDeviceAvailable()) {
                    // Re-checked so that a stop requested while isDeviceAvailable was running does
                    // not start a session.
                    if (!stopThread) {
                        //TODO: Stop checking for scanner after x number of seconds even if we find
                        // it or not? Also make sure start session is only called once.
                        Log.d(TAG, "Iris Scanner USB found. Preceding to Start Session...");
                        sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE, "Device initialized...");
                        handler.post(run_start_session);
                    } else {
                        Log.d(TAG, "run_check_device: stop() was called, not calling start_session");
                    }
                } else {
                    Log.d(TAG, "Iris Scanner USB not found. Trying again...");
                    // When permission was missing, isDeviceAvailable has already set stopThread,
                    // so the re-posted check only logs and ends.
                    retry_count++;
                    //TODO: Stop checking for scanner after x number of milliseconds?
                    handler.postDelayed(run_check_device, RETRY_DELAY);//1 seconds
                }
            } else {
                Log.d(TAG, "run_check_device: stop() was called");
            }
        }
    };
    /**
     * Each step is a separate Runnable, so it runs on the handler's thread and can be cancelled
     * together with the others by the single removeCallbacksAndMessages call in doStop.
     */
    private Runnable run_start_session = new Runnable() {
        public void run() {
            doStartSession();
        }
    };
    private Runnable run_create_cmi_iris = new Runnable() {
        public void run() {
            createCmiIris();
        }
    };
    private Runnable run_get_device_info = new Runnable() {
        public void run() {
            getDeviceInfo();
        }
    };
    private Runnable runOpenDevice = new Runnable() {
        public void run() {
            openDevice();
        }
    };
    private Runnable runstartCapture = new Runnable() {
        public void run() {
            startCapture();
        }
    };
    private Runnable runReadEvent = new Runnable() {
        public void run() {
            readEvent();
        }
    };
    /**
     * Gates dumpInfo; while it is false, no debug file is written.
     */
    private boolean enable_dump_info = false;
    /**
     * Built lazily in updatePreview and reused for every iris circle.
     */
    private Paint paint = null;

    /**
     * Builds the three output paths under external storage, gets the UsbManager, prepares the
     * permission PendingIntent and registers the receiver; onDestroy is what unregisters it.
     */
    IrisController(CredenceService service) {
        Log.d(TAG, "constructor");
        this.service = service;
        retry_attempt = 0;
        left_filepath = new File(Environment.getExternalStorageDirectory(), LEFT_FILENAME).getPath();
        right_filepath =
                new File(Environment.getExternalStorageDirectory(), RIGHT_FILENAME).getPath();
        debug_filepath =
                new File(Environment.getExternalStorageDirectory(), DEBUG_FILENAME).getPath();
        /**
         * From android docs: You can query all of the currently connected USB devices with
         * UsbManager.getDeviceList() , or get notified of connected and disconnected devices by
         * registering for USB_DEVICE_ATTACHED and USB_DEVICE_DETACHED broadcast Intent s.
         */
        mUsbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
        /**
         * Create a PendingIntent to be used obtain USB permission from user, permission is a
         * security precaution for apps communicating with USB devices, so we must ask user for
         * permission every time app is launched and app has access to the USB device.
         */
        mPermissionIntent = PendingIntent.getBroadcast(service, 0, new Intent(ACTION_USB_PERMISSION), 0);
        /** Get an instance of IntentFilter for the DeviceAttachReceiver. */
        IntentFilter filter = new IntentFilter("com.zalrafen.usbeventreceiver.ACTION_USB_DEVICE_ATTACHED");
        // The app's own attach action and the system attach action are both matched in onReceive.
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        mUsbReceiver = new DeviceAttachedReceiver();
        service.registerReceiver(mUsbReceiver, filter);
    }

    /**
     * Helper method that checks if passed UsbDevice is supported by this Controller.
     *
     * @param attached_device UsbDevice to check.
     * @return {@code true} if supported.
     */
    private boolean isSupported(UsbDevice attached_device){

        Log.d(TAG, "isSupported");

        if (null != attached_device) {

            // Both models use the same vendor ID, so this accepts either product ID; for example,
            // product 0xc002 passes through the second clause.
            return (attached_device.getVendorId() == VENDOR_ID && attached_device.getProductId() ==
                    PRODUCT_ID) || (attached_device.getVendorId() == VENDOR_ID && attached_device
                    .getProductId() == PRODUCT_ID_OLD);

        } else {

            Log.d(TAG, "isSupported: invalid or null input");

            return false;
        }
    }

    @Override
    public void open() {
        Log.d(TAG, "open");
    }

    @Override
    public void close(boolean forceSendCloseMessage, int reason) {
        Log.d(TAG, "close invoked with forceSendCloseMessage =" + forceSendCloseMessage);
        // CLOSE_IRIS, carrying the caller's reason, is sent when an opened device was just closed
        // or when the caller forces it; nothing is torn down unless device_opened is set.
        if (device_opened) {
            Log.d(TAG, "Iris scanner closing now... sending message");
            doClose();
            sendStatusMesageToClient(ServiceConstants.CLOSE_IRIS, ServiceConstants.RESULT_OK, reason);
        } else {
            if (forceSendCloseMessage) {
                Log.d(TAG, "Iris scanner closed but sending message");
                sendStatusMesageToClient(ServiceConstants.CLOSE_IRIS, ServiceConstants.RESULT_OK, reason);

            } else {
                Log.d(TAG, "Iris scanner closed not sending message");
            }

        }
    }

    @Override
    public void onCancel()
    {
        Log.d(TAG, "onCancel");
        // isOpening covers the time before openDevice, when the bus check or the Handler chain may
        // still be running.
        if (device_opened || isOpening) {
            Log.d(TAG, "Iris scanner is opened or opening so proceding to canceling");
            doClose();
            // The stop notice is sent after doClose, which does not clear capturing itself.
            if (capturing) {
                sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE, "Capture Stopped");
                capturing = false;
            }
        } else {
            Log.d(TAG, "Iris scanner has not opened yet to cancel, so not canceling");
        }
    }

    @Override
    public void onBind()
    {
        Log.d(TAG, "onBind");
    }

    @Override
    public void onUnbind()
    {
        Log.d(TAG, "onUnbind invoking doClose");
        // Unbinding tears down any session, including one that is still opening.
        doClose();
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        // The field is set to null after unregistering, so a repeated onDestroy does nothing;
        // unregister errors are only logged.
        if (null != mUsbReceiver) {
            try {
                service.unregisterReceiver(mUsbReceiver);
            } catch (Exception e) {
                Log.e(TAG, "unregisterReceiver - " + e.getMessage(), e);
            }
            mUsbReceiver = null;
        }
    }

    @Override
    public boolean isOpening() {
        return isOpening;
    }

    @Override
    public void startApiTimeout() {
        Log.d(TAG, "startApiTimeout");
        // This also sets isOpening, which stays true until StopTimer or the timeout.
        apiTimeoutController.StartTimer();
    }

    @Override
    public void stopApiTimeout() {
        Log.d(TAG, "stopApiTimeout");
        apiTimeoutController.StopTimer();
    }

    public void execute(String eye_selection) {
        // Starts one capture request; the timer started here covers the open phase until
        // openDevice stops it.
        Log.d(TAG, "execute - " + eye_selection);
        startApiTimeout();
        sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE, "");
        // Any other value, including null, selects both eyes.
        if ("LEFT_EYE".equals(eye_selection)) which_eye = WhichEye.LEFT_EYE;
        else if ("RIGHT_EYE".equals(eye_selection)) which_eye = WhichEye.RIGHT_EYE;
        else which_eye = WhichEye.BOTH_EYES;
        deviceinfo_retry_count = 0;
        retry_attempt = 0;
        left_bitmap = null;
        right_bitmap = null;
        // A device left open from an earlier run is closed first; doClose also destroys the SDK
        // handle, so createCmiIris starts fresh.
        if (device_opened) {
            doClose();
        }
        // Reset after doClose because doClose sets stopThread, which would otherwise end the new
        // check loop at once.
        session_started = false;
        stopThread = false;
        retry_count = 1;
        openScannerThread = new Thread(run_check_device);
        openScannerThread.start();
    }

    /** Checks if Iris device is available or not. */
    private Boolean isDeviceAvailable() {
        /** Re-initialize. */
        Log.d(TAG, "isDeviceAvailable::Looking for Iris device");
        // Reset on every call, so the result is true only when this check finds the scanner and
        // its permission.
        mIsUSBbusInitialized = false;
        //Determine if Iris scanner is present on the USB bus
        if (isPeripheralAvailable()) {
            Log.d(TAG, "isDeviceAvailable::Iris Scanner is on USB.");
            //Iris scanner is present on the USB bus
            //Figure out if we need permissions (used for device attached, but never prompted or
            //permission was denied)
            UsbDevice foundDevice = null;
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            // The first supported device in the list is taken.
            for (UsbDevice device : deviceList.values()) {
                if (isSupported(device)) {
                    foundDevice = device;
                    break;
                }
            }

            if (mUsbManager.hasPermission(foundDevice)) {
                Log.d(TAG, "isDeviceAvailable::Iris Scanner does have permissions.");
                //Scanner has permissions, just mark USB bus as initialized
                mIsUSBbusInitialized = true;
            } else {
                Log.d(TAG, "isDeviceAvailable::Iris Scanner does not have permissions.");
                // Ends the check loop; the client gets a failure, so a new execute is needed to
                // try again once permission is granted.
                stopThread = true;
                //Scanner does not have permissions, so send a permission status to the client
                sendStatusMesageToClient(ServiceConstants.CAPTURE_IRISES, ServiceConstants.RESULT_FAIL);
                stopApiTimeout();
                if (!permissions_first_time) {
                    permissions_first_time = true;
                } else {
                    Log.d(TAG,
                            "isDeviceAvailable::Iris Scanner already has had its initial " +
                                    "permissions prompt now requesting it");
                    // Prompts through mPermissionIntent; the answer arrives as
                    // ACTION_USB_PERMISSION at DeviceAttachedReceiver, which only logs it.
                    mUsbManager.requestPermission(foundDevice, mPermissionIntent);
                }
            }
            // Set on every check that finds the scanner, so after any such check, even one that
            // had permission, the next check lacking permission prompts at once.
            permissions_first_time = true;
        } else {
            Log.d(TAG, "isDeviceAvailable::Iris Scanner is not on USB. ");
        }
        return mIsUSBbusInitialized;
    }

    @Override
    public boolean isPeripheralAvailable()
    {
        // Either product ID with the shared vendor ID counts as present.
        return Utils.checkUsbDevice(service, VENDOR_ID, PRODUCT_ID) || Utils.checkUsbDevice
                (service, VENDOR_ID, PRODUCT_ID_OLD);
    }

    private void doStartSession() {
        Log.d(TAG, "doStartSession");
        // A repeat start only ends the open timer and starts no second chain.
        if (session_started) {
            Log.d(TAG, "doStartSession - already started");
            stopApiTimeout();
        } else {
            session_started = true;
            handler.post(run_create_cmi_iris);
        }
    }

    private void createCmiIris() {
        Log.d(TAG, "createCmiIris cmi_iris = " + cmi_iris);
        // An existing handle is reused; doClose zeroes the field after destroyCMIris, so the next
        // run creates a new handle.
        if (cmi_iris == 0) {
            // Verify everything is ok
            Version v = CMI.getCMIrisVersion();
            Log.d(TAG, "cmirisLib v" + v.major + "." + v.minor + "." + v.revision);
            // The SDK returns the handle through a one-element array, and ret 0 means success.
            int[] handleOut = new int[1];
            int ret = CMI.createCMIris(DeviceModel.CMI_BMT_MODEL, handleOut);
            if (ret != 0) {
                mIsUSBbusInitialized = false;
                String status = "failed to create CMIris - ret: " + ret;
                // sendFailureToClient also runs doClose, which ends the request.
                sendFailureToClient(status);
                stopApiTimeout();
                return;
            }
            cmi_iris = handleOut[0];
            Log.d(TAG, "createCmiIris: cmi_iris - " + cmi_iris);
            Log.d(TAG, "createCmiIris SUCCESS");
        }
        handler.postDelayed(run_get_device_info, POST_DELAY);
    }

    private void getDeviceInfo() {
        Log.d(TAG, "getDeviceInfo");
        // Device info is read only once for each opened device.
        if (null == device_info) {
            // Get device info
            DMEvent[] dmEventOut = new DMEvent[1];
            int ret = CMI.readDMEvent(cmi_iris, dmEventOut, READ_DME_EVENT_TIMEOUT);
            if (ret != 0) {
                deviceinfo_retry_count++;
                // With DEVICEINFO_RETRIES of 3, failures 1 to 3 retry and the fourth ends the
                // request, so at most four reads are tried.
                if (deviceinfo_retry_count <= DEVICEINFO_RETRIES) {
                    // Not a failure yet: closed and retried with a new CMIris handle.
                    sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE, "failed to read DMEvent - ret: " + ret);
                    // doClose runs before the re-post because its doStop clears every pending
                    // handler message; it also destroys the handle, so createCmiIris builds a new
                    // one.
                    doClose();
                    handler.postDelayed(run_create_cmi_iris, POST_DELAY);
                } else {
                    sendFailureToClient("failed to read DMEvent - ret: " + ret);
                }
                return;
            }
            // This info from the first DMEvent is what openDevice passes to CMI.openDevice.
            device_info = dmEventOut[0].deviceInfo;
            Log.d(TAG, "getDeviceInfo - model: " + device_info.modelName);
            Log.d(TAG, "getDeviceInfo - serialNumber: " +
                    device_info.serialNumber);
            Log.d(TAG, "getDeviceInfo - hardwareRev: " + device_info
                    .hardwareRev);
            Log.d(TAG, "getDeviceInfo - firmwareRev: " + device_info
                    .firmwareRev);
        } else {
            Log.e(TAG, "Unable to get IRIS device information");
        }
        handler.postDelayed(runOpenDevice, POST_DELAY);
    }

    private void openDevice() {
        // The open phase ends here whatever the outcome, so the API timeout does not fire during
        // capture.
        stopApiTimeout();
        if (!device_opened) {
            Log.d(TAG, "openDevice");
            // A missing device_info fails the same way as a failed CMI.openDevice.
            if ((null != device_info) && (CMI.openDevice(cmi_iris, device_info) == 0)) {
                device_opened = true;
            } else {
                mIsUSBbusInitialized = false;
                sendFailureToClient("failed to open device");
                return;
            }
        }
        // Starting at 0 lets the first startCapture proceed and makes a second one, after a
        // read-failure restart, fail.
        retry_attempt = 0;
        handler.postDelayed(runstartCapture, POST_DELAY);
    }

    // If device is momentarily disconnected the capture
    // may not be stopped but sevices in CMI cmirislib.jar
    // may be stopped. When the device reconnects the capture
    // is never started and a hang of 30 seconds will occur. To counter this
    // The method tracks retry attempts and fails out if it attempts to retry
    private void startCapture() {
        // Each start gives readEvent a fresh failure count.
        read_failures = 0;
        retry_attempt++;
        // Trace: openDevice sets 0, so the first call makes 1 and captures. After 50 failed reads
        // readEvent calls again, making 2, which fails and tears down through sendFailureToClient.
        if (retry_attempt > 1) {
            mIsUSBbusInitialized = false;
            sendFailureToClient("Retry attempt " + retry_attempt + " failed.");
            retry_attempt = 0;
        } else {
            if (!capture_started) //Only start capture if not already started
            {
                Log.d(TAG, "startCapture");
                // Mode and eye are set on the handle before the buffer is sized and capture
                // starts.
                CMI.setBMTMode(cmi_iris, BMTMode.BMT_AUTO_MODE);
                CMI.setWhichEye(cmi_iris, which_eye);
                int[] bufferSizeOut = new int[1];
                if (CMI.getBufferSize(cmi_iris, 6, 0,
                        bufferSizeOut) != 0) {
                    retry_attempt = 0;
                    mIsUSBbusInitialized = false;
                    sendFailureToClient("getBufferSize failed");
                    return;
                }
                int bufferSize = bufferSizeOut[0];
                // The buffer stays allocated even if startCapture then fails, until the doClose
                // inside sendFailureToClient runs doStop and frees it.
                capture_buffer = CMI.malloc(bufferSize);
                int ret = CMI.startCapture(cmi_iris, capture_buffer);
                if (ret != 0) {
                    retry_attempt = 0;
                    mIsUSBbusInitialized = false;
                    sendFailureToClient("failed to start capture - ret: " + ret);
                    return;
                }
            } else {
                Log.d(TAG, "Iris capture already in process");
            }

            // Also reached when capture was already running, so polling resumes without a second
            // CMI.startCapture.
            capture_started = true;
            capturing = true;
            sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE, "Start capturing");
            handler.postDelayed(runReadEvent, POST_DELAY);
        }
    }

    private void readEvent() {
        // Polling stops quietly once capture_started is false, as after doStop or a pending
        // restart.
        if (!capture_started) {
            Log.w(TAG, "readEvent but capture not started");
        } else {
            Log.v(TAG, "readEvent retry_attempt " + retry_attempt);
            Event[] eventOut = new Event[1];

            // One poll per call; the method re-posts itself every POST_DELAY ms rather than
            // looping.
            int errorCode = CMI.readEvent(cmi_iris, eventOut, 0);
            if (errorCode == 0 && capture_started) {
                read_failures = 0;
                long t = System.currentTimeMillis();
                Log.v(TAG, "readEvent success, time = " + t + " readFailure count " + read_failures);
                Event event = eventOut[0];
                // Every successful read notifies the power controller before the event is handled.
                service.getPowerController().setAllOffModeAfterDelay();
                // Previews are drawn with the detected iris circles and sent as intermediate
                // results.
                if (event.event == Event.PREVIEW) {
                    // Show user the incoming images
                    updatePreview(event.imageInfo, true);
                    sendPreviewImagesToClient();
                } else if (Event.CAPTURE_DONE == event.event) {
                    // These events are only logged, and polling continues.
                    Log.d("IRIS", "CAPTURE_DONE");
                } else if (Event.IMAGES_UNSELECTED == event.event) {
                    Log.d("IRIS", "UNSELECTED!!!");
                } else if (Event.IMAGES_SELECTED == event.event) {
                    Log.d("IRIS", "SELECTED");
                    // Final images are drawn without circles.
                    updatePreview(event.imageInfo, false);
                    dumpInfo(event);
                    capturing = false;
                    // The result is sent before doStop, which drops both bitmaps; the return skips
                    // the re-post because doStop has also cleared pending messages.
                    sendResultToClient();
                    doStop();
                    retry_attempt = 0;
                    return;
                }
            } else {
                long t = System.currentTimeMillis();
                Log.v(TAG, "readEvent failed, time = " + t + " error code " + errorCode +
                        " read_failures " + read_failures + " retry_attempt " + retry_attempt);
                read_failures++;
                // After 50 consecutive failures, capture_started is cleared so the next
                // startCapture calls CMI.startCapture again; that call also counts as the retry,
                // so if a retry has already happened since openDevice, it fails instead.
                if (read_failures >= MAX_READ_FAILURES) {
                    Log.d(TAG, "readEvent failed, time = " + t);
                    // All reads have timed out reset the capture
                    // by setting capture_started false and scheduling a new startCapture attempt
                    sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE, "Capture attempt " + read_failures + " failed " +
                            "restarting capture");
                    capture_started = false;
                    // See if we can recover
                    sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE, "readEvent scheduling capture restart in " +
                            POST_DELAY + " milliseconds");
                    handler.postDelayed(runstartCapture, POST_DELAY);
                    return;
                }
            }
            // Preview, capture-done, unselected and unknown events, and failures under the limit,
            // all continue polling here.
            handler.postDelayed(runReadEvent, POST_DELAY);
        }
    }

    private void dumpInfo(Event event) {
        // Overwrites the debug file with the final left and right image sizes; write errors are
        // logged, not thrown.
        if (enable_dump_info) {
            ImageInfo ii = event.imageInfo;
            try {
                FileOutputStream fos = new FileOutputStream(debug_filepath);
                PrintStream ps = new PrintStream(fos);
                ps.println("IRIS_IMAGES_SELECTED!!!");
                ps.println("lw: " + ii.leftWidth);
                ps.println("lh: " + ii.leftHeight);
                ps.println("rw: " + ii.rightWidth);
                ps.println("rh: " + ii.rightHeight);
                ps.close();
                fos.close();
            } catch (Exception e) {
                Log.w(TAG, "Write debug info " + e.getMessage());
            }
        }
    }

    private void doStop() {
        // Remove our event listener
        handler.removeCallbacksAndMessages(null);

        // Stop capturing
        if (capture_started) {
            Log.d(TAG, "doStop");
            // A stopCapture error is only logged; capture_started is cleared either way.
            int err = CMI.stopCapture(cmi_iris);
            if (err == 0) {
                Log.d(TAG, "doStop - SUCCESS");
            } else {
                Log.w(TAG, "failed to stop capture error code = " + err);
            }
            capture_started = false;
        }

        // Free capture memory
        if (null != capture_buffer) {
            CMI.free(capture_buffer);
            capture_buffer = null;
        }

        // Bitmaps are dropped here, so any result must be sent before this runs.
        left_bitmap = null;
        right_bitmap = null;

        if (session_started) {
            Log.d(TAG, "doStop - clear session_started");
            session_started = false;
            //WORKAROUND: Closing and opening session on same USB connection does not work, so
            // the USB bus needs to be reinitialized.
            mIsUSBbusInitialized = false;
        }
    }

    private void doClose() {
        // Full teardown used by failures, cancels, unbinding and device-info retries; when nothing
        // is open, it only logs and reruns doStop.
        Log.d(TAG, "IrisController::doClose");
        service.getPowerController().disableTimer();
        stopApiTimeout();
        // The loop notices stopThread at its next check; the interrupt comes on top of that.
        if (openScannerThread != null) {
            Log.d(TAG, "doCloseDevice: openScannerThread may still be alive");
            stopThread = true;
            openScannerThread.interrupt();
            openScannerThread = null;
        }
        // doStop runs first, so capture is stopped and its buffer freed while the device is still
        // open.
        doStop();
        // Do we have a device to close?
        if (device_opened) {
            int ret = CMI.closeDevice(cmi_iris);
            if (ret == 0) Log.d(TAG, "doClose - closed device");
            else Log.d(TAG, "doClose - failed to close device");
            device_opened = false;
            // Clearing device_info makes the next getDeviceInfo read it again.
            device_info = null;
        } else {
            Log.d(TAG, "doClose:: device is not opened so not closing.");
        }
        if (0 != cmi_iris) {
            Log.d(TAG, "doClose - destroyCMIris");
            try {
                //Workaround: At this point we do not know if CMI.closeDevice was called and device
                // was closed so close device anyway.
                Log.d(TAG, "doClose closing device anyway...");
                CMI.closeDevice(cmi_iris);
            } catch (Exception e) {
                Log.d(TAG, "doClose Exception while closing device before destroying" + e);
            }
            CMI.destroyCMIris(cmi_iris);
            // Zero marks that no handle exists, for createCmiIris and for later doClose calls.
            cmi_iris = 0;
        } else {
            Log.d(TAG, "doClose:: cmi_iris is null so not invoking destroyCmIris");
        }
    }

    private void updatePreview(ImageInfo imageInfo, boolean drawCircles) {
        // Fills the cached per-eye bitmaps from the SDK image handles in imageInfo; an image
        // handle of 0 means that eye has no image, and its bitmap is left as it was.
        if (paint == null) {
            paint = new Paint();
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.STROKE);
        }
        // calculate left preview bitmap
        int buffer = imageInfo.leftImage;
        if (0 != buffer) {
            int w = imageInfo.leftWidth;
            int h = imageInfo.leftHeight;
            // Bitmaps are reallocated only when the size changes, so previews reuse the same
            // objects across frames.
            if ((null == left_bitmap) || (w != left_bitmap.getWidth()) || (h != left_bitmap
                    .getHeight())) {
                left_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            ByteBuffer bb8 = CMI.fromImage(buffer, w, h);
            CMI.blit8To32(left_bitmap, bb8, w, h);
            int cx = imageInfo.leftIrisCenterX;
            int cy = imageInfo.leftIrisCenterY;
            int r = imageInfo.leftIrisRadius;
            Canvas c = new Canvas(left_bitmap);
            // The circle is drawn only for a detected iris. For example, cx 320, cy 240, r 100
            // gives the box 220,140 to 420,340, and a sweep from 0 to 360 draws the full outline;
            // a negative centre or a radius of 0 skips it.
            if (drawCircles && cx >= 0 && cy >= 0 && r > 0) {
                RectF rect = new RectF();
                rect.left = cx - r;
                rect.top = cy - r;
                rect.right = cx + r;
                rect.bottom = cy + r;
                c.drawArc(rect, 0, 360, false, paint);
            }
            // The SDK preview buffer is handed back once copied, and the handle is not used after
            // this.
            CMI.releasePreviewBuffer(cmi_iris, buffer);
        }
        // calculate right preview bitmap
        buffer = imageInfo.rightImage;
        // Same steps as for the left eye, using the right-eye fields.
        if (0 != buffer) {
            int w = imageInfo.rightWidth;
            int h = imageInfo.rightHeight;
            if ((null == right_bitmap) || (w != right_bitmap.getWidth()) || (h != right_bitmap
                    .getHeight())) {
                right_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            ByteBuffer bb8 = CMI.fromImage(buffer, w, h);
            CMI.blit8To32(right_bitmap, bb8, w, h);
            int cx = imageInfo.rightIrisCenterX;
            int cy = imageInfo.rightIrisCenterY;
            int r = imageInfo.rightIrisRadius;
            Canvas c = new Canvas(right_bitmap);
            if (drawCircles && cx >= 0 && cy >= 0 && r > 0) {
                RectF rect = new RectF();
                rect.left = cx - r;
                rect.top = cy - r;
                rect.right = cx + r;
                rect.bottom = cy + r;
                c.drawArc(rect, 0, 360, false, paint);
            }
            CMI.releasePreviewBuffer(cmi_iris, buffer);
        }
    }

    /** Send Captured bitmaps to CredenceController. */
    private void sendResultToClient() {
        Log.d(TAG, "IrisController::sendResultToClient");
        // Sent as RESULT_OK on CAPTURE_IRISES; the status is plural only when both eyes were
        // requested.
        Message msg = Message.obtain(null, ServiceConstants.CAPTURE_IRISES,
                ServiceConstants.RESULT_OK, 0);
        Bundle bundle = new Bundle();
        bundle.putString("IRIS_STATUS", which_eye == WhichEye.BOTH_EYES ? "Images captured" : "Image" +
                " captured");

        /** Send left bitmap to controller. */
        if (null != left_bitmap) {
            // Each bitmap present is sent, saved as a PNG at the path built in the constructor,
            // and its path is added so the client can read the file.
            bundle.putParcelable("IRIS_LEFT_BITMAP", left_bitmap);
            Utils.savePNG(left_filepath, left_bitmap);
            bundle.putString("IRIS_LEFT_FILEPATH", left_filepath);
        }
        /** Send right bitmap to controller. */
        if (null != right_bitmap) {
            bundle.putParcelable("IRIS_RIGHT_BITMAP", right_bitmap);
            Utils.savePNG(right_filepath, right_bitmap);
            bundle.putString("IRIS_RIGHT_FILEPATH", right_filepath);
        }
        msg.setData(bundle);
        service.sendMessageToClient(msg);
    }

    private void sendPreviewImagesToClient() {
        Log.d(TAG, "IrisController::sendPreviewImagesToClient");
        Message msg = Message.obtain(null, ServiceConstants.CAPTURE_IRISES,
                ServiceConstants.RESULT_INTERMEDIATE, 0);
        Bundle bundle = new Bundle();
        // Keys follow the chosen eye; a value is null until a preview for that eye has arrived.
        if (which_eye == WhichEye.BOTH_EYES || which_eye == WhichEye.LEFT_EYE)
            bundle.putParcelable("IRIS_LEFT_BITMAP", left_bitmap);
        if (which_eye == WhichEye.BOTH_EYES || which_eye == WhichEye.RIGHT_EYE)
            bundle.putParcelable("IRIS_RIGHT_BITMAP", right_bitmap);
        msg.setData(bundle);
        service.sendMessageToClient(msg);
    }

    /** Sends error string to CredenceController to be shown in dialog UI. */
    private void sendFailureToClient(String status) {
        Log.d(TAG, "sendFailureToClient - " + status);
        // Every failure also tears the session down, so callers return right after this.
        sendStatusToClient(ServiceConstants.RESULT_FAIL, status);
        doClose();
    }

    private void sendStatusToClient(int result, String status) {
        Log.v(TAG, "sendStatusToClient: result - " + result);
        Log.v(TAG, "sendStatusToClient status - " + status);
        // All status updates go out as CAPTURE_IRISES, with the result in arg1 and the text under
        // IRIS_STATUS.
        Message msg = Message.obtain(null, ServiceConstants.CAPTURE_IRISES, result, 0);
        Bundle bundle = new Bundle();
        bundle.putString("IRIS_STATUS", status);
        msg.setData(bundle);
        service.sendMessageToClient(msg);
    }

    /**
     * Helper method that send device message to client.
     *
     * @param command type of message.
     * @param result  type of message.
     */
    private void sendStatusMesageToClient(int command, int result)
    {
        Log.d(TAG, "sendStatusMesageToClient: command:" + command);
        Log.d(TAG, "sendStatusMesageToClient: status:" + result);
        // Sends only the command and result, with an empty bundle and arg2 set to 0.
        Message msg = Message.obtain(null, command, result, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        service.sendMessageToClient(msg);
    }

    /**
     * Helper method that send device message to client.
     *
     * @param command type of message.
     * @param result  type of message.
     * @param reason  reason sent along with the message.
     */
    private void sendStatusMesageToClient(int command, int result, int reason) {
        Log.d(TAG, "sendStatusMesageToClient: sending command:" + command);
        Log.d(TAG, "sendStatusMesageToClient: sending result:" + result);
        Log.d(TAG, "sendStatusMesageToClient: sending reason:" + reason);
        // The reason travels in arg2.
        Message msg = Message.obtain(null, command, result, reason);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        service.sendMessageToClient(msg);
    }

    /**
     * Only logs USB events for supported scanners; apart from fetching the UsbManager when it is
     * null, it changes no controller state.
     */
    private class DeviceAttachedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "DeviceAttachedReceiver");
            String action;
            UsbDevice attached_device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            action = intent.getAction();
            boolean is_iris_device = false;
            // Broadcasts without a device extra, or for other devices, fall through to the ignore
            // branch.
            if (null != attached_device && isSupported(attached_device)) {
                is_iris_device = true;
            }
            //Perform action if Iris scanner was found
            if (is_iris_device) {
                String str = String.format("DeviceAttachedReceiver::IrisController - found: %s, " +
                                "Action: %s, Device: %s", String.valueOf(is_iris_device), action,
                        attached_device.toString());
                Log.d(TAG, str);
                if (null == mUsbManager) {
                    mUsbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
                }
                if (action.equals("com.zalrafen.usbeventreceiver.ACTION_USB_DEVICE_ATTACHED") || intent.getAction
                        ().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    Log.d(TAG, "DeviceAttachedReceiver::IrisController - Attached Device");
                    if (mUsbManager.hasPermission(attached_device)) {
                        Log.d(TAG, "DeviceAttachedReceiver::IrisController - Scanner does have " +
                                "permissions...");
                    } else {
                        Log.d(TAG, "DeviceAttachedReceiver::IrisController - Scanner does not " +
                                "have permissions...");
                    }
                    if (!mIsUSBbusInitialized) {
                        Log.d(TAG, "DeviceAttachedReceiver::IrisController - Scanner not " +
                                "initialized yet...");
                    } else {
                        Log.d(TAG, "DeviceAttachedReceiver::IrisController - Scanner is " +
                                "initialized!!!: " + attached_device.getDeviceName());
                    }
                } else if (action.equals(ACTION_USB_PERMISSION)) {
                    Log.d(TAG, "DeviceAttachedReceiver::IrisController - Permissions");
                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                            false);
                    if (!permission) {
                        Log.d(TAG, "DeviceAttachedReceiver::IrisController - permission denied: " +
                                "Request Again");
                    } else {
                        if (action.equals(ACTION_USB_PERMISSION)) {
                            Log.d(TAG, "DeviceAttachedReceiver::IrisController - permissions have " +
                                    "been granted");
                        }
                    }
                } else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED) || intent
                        .getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    Log.d(TAG, "DeviceAttachedReceiver::IrisController - Valid Device Detached...." +
                            ".");
                } else {
                    Log.d(TAG, "DeviceAttachedReceiver::IrisController - ignoring invalid Action:" +
                            action);
                }
            } else {
                /**
                 * This message happens when USB is detached and since we are a broadcast
                 * receiver, we receive every USB change.
                 */
                Log.d(TAG, "DeviceAttachedReceiver::IrisController - ignoring invalid device");
            }
        }
    }


    /**
     * Ties the inherited timer to isOpening: StartTimer sets it and starts waiting, and StopTimer
     * clears it and disables the timer.
     */
    private class OpenTimeoutController extends TimeoutController {


        void StartTimer() {
            isOpening = true;
            waitForConnection();
        }

        void StopTimer() {
            isOpening = false;
            disableTimer();
        }

        @Override
        public void onConnectionTimeout() {
            Log.d(TAG, "onConnectionTimeout");
            // Ends the bus check loop and clears the opening state, then reports the timeout to
            // the power controller and a failure to the client; an error while submitting the bug
            // report is only printed.
            stopThread = true;  // Kill the thread
            isOpening = false;
            if(openScannerThread != null) {
                openScannerThread.interrupt();
                openScannerThread = null;
            }
            service.getPowerController().updateMode(PowerController.PowerMode.IRIS, false, ServiceConstants.TIMED_OUT,
                    false);
            sendStatusMesageToClient(ServiceConstants.CAPTURE_IRISES, ServiceConstants.RESULT_FAIL);
            try {
                BugReportManager.getInstance().submitTicket("IrisController Open API", "30 second" +
                        " peripheral timeout");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
