/*
 * Drives one USB fingerprint reader for a bound service and answers each request with Android
 * Messages sent through service.sendMessageToClient. open and execute post a delayed startup that
 * spawns a thread to confirm the device is on the bus with permission. run_start_session then
 * opens the first reader exclusively on the handler thread and, for a grab request, starts an
 * asynchronous capture; its callback turns the image into a bitmap, may save it as PNG and reports
 * it. A set of flags, plus messageToWhat (which picks the what of most replies), is shared by
 * these steps, and static reader fields outlive any one instance. convertFmd and compareFmd build
 * and match fingerprint templates without touching the reader.
 */
package com.zalrafen.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.zalrafen.zendesk.BugReportManager;
import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Importer;
import com.digitalpersona.uareu.Quality;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.zalrimex.ServiceConstants;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import mistral.lib.SysfsHelper;

/**
 * Requests arrive through open, execute, close and onCancel; the opening work runs on
 * openScannerThread and on the handler thread made in the constructor.
 */
public class UareUFingerprintController implements CredenceService.ServiceController {

    private static final String TAG = UareUFingerprintController.class.getName();


    //Fingerprint Reader
    private Boolean isFPreaderOpen = false;
    /**
     * Static, so the open reader and its collection are shared by every instance; doStopCapturing
     * is the only method that closes the reader and nulls both fields.
     */
    private static Reader mFPreader;
    private static ReaderCollection mFPreaders;
    private static Quality mFPquality;
    private Context mContext;
    private SysfsHelper usbEnabler;
    /**
     * Used only in log lines; run_startup_delay resets it to 1 and each failed bus check adds one.
     */
    private static int retry_count = 1;

    // Intialization of USB Peripheral
    private Boolean isUSBbusInitialized = false;
    /**
     * Set by run_start_session just before initializeReader and cleared by initializeReader once
     * it reaches the reader; while set, open and execute refuse new requests and a second
     * run_start_session does nothing.
     */
    private Boolean isDeviceIntializationOngoing = false;
    //Handler
    private Handler handler;
    private HandlerThread handlerThread;

    /**
     * The owning service, used for system services, receiver registration, power control and every
     * client reply.
     */
    private CredenceService service;
    /**
     * Delay in milliseconds before the first bus check and between bus check retries.
     */
    private static final int RETRY_DELAY = 1000; // 1 second
    /**
     * Delay in milliseconds between stream frames while streaming is true.
     */
    private static final int STREAMING_DELAY = 100;
    /**
     * The same value is passed to the capture, stream, FMD creation and NFIQ calls.
     */
    private static final int RESOLUTION = 500;
    /**
     * Every saving path writes this one name in the external storage root, so each saved image
     * replaces the previous one.
     */
    private static final String FINGERPRINT_FILENAME = "fingerprint.png";
    private static final String RAW_FILENAME = "fingerprint_raw.bin";
    private static final String FMD_FILENAME = "fmd.bin";
    private static final boolean calibrateBeforeStart = false;
    private static boolean mIsCalibrated = false;
    private static final boolean createFmdAfterCapture = false;//make false by default
    /**
     * Set by each execute call; when true, a captured bitmap is written as a PNG and its path is
     * returned under FP_FILEPATH.
     */
    private boolean saveToDisk = true;

    //Streaming Queue
    private static final int QUEUE_SIZE = 3;
    /**
     * Written by doStopCapturing, initializeUSB and the timeout, and read by the opening thread,
     * hence volatile; once true, run_check_device stops retrying and does not start a session.
     */
    private volatile boolean stopThread = false;
    /**
     * Gates the reposting in the streaming methods and whether doStopCapturing calls
     * StopStreaming; every assignment in this class sets it false.
     */
    private boolean streaming = false;
    /**
     * True from the capture request until an image is reported; onCancel uses it to decide whether
     * to tell the client the capture stopped.
     */
    private boolean capturing = false;
    private Fmd savedFmd = null;
    /**
     * The what of replies from the sendMessageToClient forms without a command and from the
     * two-argument sendStatusToClient; open sets it to OPEN_FINGERPRINT, execute sets the caller's
     * value, and run_start_session branches on it.
     */
    private int messageToWhat;
    /**
     * Threshold read from PREF_FINGERPRINT_THRESHOLD before each capture; the stream paths compare
     * scores against it, and the capture hints print it.
     */
    private int goodScore;
    /**
     * Set by execute; the five-argument sendMessageToClient adds the raw image bytes only when it
     * is true.
     */
    private boolean returnRawImage;
    /**
     * Kept parallel with scoreQueue by doStreaming_movingAverage, so index i of both refers to the
     * same frame; each holds at most QUEUE_SIZE entries, oldest first.
     */
    private LinkedList<Bitmap> bitmapQueue = new LinkedList<>();
    private LinkedList<Integer> scoreQueue = new LinkedList<>();

    /**
     * True while the open timeout runs; set by StartTimer and cleared by StopTimer or by the
     * timeout firing.
     */
    private boolean isOpening=false;
    /**
     * Set when a capture is requested and cleared by doStopCapturing and onCancel;
     * sendCaptureResult reports only while it is true, and onCancel acts only when it is true.
     */
    private boolean deviceOpened=false;

    /**
     * Runs the first run_check_device; doStopCapturing and the timeout interrupt it and drop the
     * reference.
     */
    private Thread openScannerThread;
    /**
     * IDs that the bus scan, the availability check and the receiver all match against.
     */
    private final static int VENDOR_ID = 1466;
    private final static int PRODUCT_ID = 13;
    /**
     * Action of the PendingIntent used for permission requests; the receiver is registered for it.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private UsbManager usbManager = null;
    private PendingIntent permissionIntent;
    private DeviceAttachedReceiver usbReceiver;
    /**
     * False until the first bus check that finds the device; initializeUSB requests permission
     * only when this is already true, so a refusal on that very first check does not prompt.
     */
    private boolean permissionsFirstTime = false;

    private OpenTimeoutController apiTimeoutController = new OpenTimeoutController();

    /**
     * Starts the handler thread first so handler exists before any request can arrive, then
     * registers the USB receiver on the service context; onDestroy unregisters it.
     */
    UareUFingerprintController(CredenceService service) {
        this.service = service;
        handlerThread = new HandlerThread("Fingerprint Capture Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        if (usbReceiver == null) {
            Log.d(TAG, "registering USB Event : device attached");
            usbManager = (UsbManager) this.service.getSystemService(Context.USB_SERVICE);
            // Request code 0 and flags 0; this one PendingIntent is reused for every permission
            // request made in initializeUSB.
            permissionIntent = PendingIntent.getBroadcast(this.service, 0, new Intent(ACTION_USB_PERMISSION), 0);

            // Covers a custom attach action, accessory and device detach, a bare permission action
            // and the permission result action.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalrafen.usbeventreceiver.ACTION_USB_DEVICE_ATTACHED");
            filter.addAction("android.hardware.usb.action.USB_ACCESSORY_DETACHED");
            filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            filter.addAction("permission");
            filter.addAction(ACTION_USB_PERMISSION);
            usbReceiver = new DeviceAttachedReceiver();

            this.service.registerReceiver(usbReceiver, filter);
        }

    }

    /**
     * Must be called before the first reader initialization, because initializeReader passes
     * mContext to getReaders.
     */
    public void setContext(Context c) {

        mContext = c;
    }


    /***********************************************************************************************
     * Message handling
     **********************************************************************************************/

    @Override
    public void open() {
        // Replies at once when the reader is already open or is being opened. Otherwise it arms
        // the open timeout and posts run_startup_delay after RETRY_DELAY, so the first bus check
        // happens about one second later. The power timer is disabled on every call.
        Log.d(TAG, "open");
            messageToWhat = ServiceConstants.OPEN_FINGERPRINT;

            service.powerController.disableTimer();

            if (isFPreaderOpen) {
                Log.d(TAG, "UareUFingerprintController:open:the device is already open");
                sendMessageToClient(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_OK);
            } else if (isDeviceIntializationOngoing) {
                Log.d(TAG, "UareUFingerprintController:open:opening device in progress, ignoring new request");
                sendStatusToClient(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_INTERMEDIATE, "device is opening");

            } else {
                startApiTimeout();
                // Reset so that sendCaptureResult and onCancel ignore events until a new capture
                // begins.
                deviceOpened = false;
                handler.postDelayed(run_startup_delay, RETRY_DELAY);
            }
    }

    /**
     * With a reader present, it stops capture, closes the reader and replies CLOSE_FINGERPRINT
     * with reason in arg2; with no reader, it replies only when forceSendCloseMessage is true.
     */
    @Override
    public void close(boolean forceSendCloseMessage, int reason) {
        Log.d(TAG, "close invoked with forceSendCloseMessage = " + forceSendCloseMessage);
        if (mFPreader != null) {
            Log.d(TAG, "Fingerprint scanner open closing now... sending message");
            doStopCapturing(true);
            sendMessageToClient(ServiceConstants.CLOSE_FINGERPRINT, ServiceConstants.RESULT_OK, reason);
        } else {
            if (forceSendCloseMessage) {
                Log.d(TAG, "Fingerprint scanner closed but sending message");
                sendMessageToClient(ServiceConstants.CLOSE_FINGERPRINT, ServiceConstants.RESULT_OK, reason);
            } else {
                Log.d(TAG, "Fingerprint scanner closed not sending message");
            }
        }
    }

    /**
     * Acts only on an active capture session: the reader stays open, but every pending handler
     * task, including queued bus check retries and stream frames, is dropped before CancelCapture.
     */
    @Override
    public void onCancel() {
        Log.d(TAG, "onCancel");
        if (deviceOpened) {
            deviceOpened = false;
            handler.removeCallbacksAndMessages(null);
            doStopCapturing(false);
            if (capturing) {
                // Uses messageToWhat as the what, so the client sees the stop under the request
                // that started the capture.
                sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE, "Capture Stopped");
                capturing = false;
            }
        } else {
            Log.d(TAG, "Fingerprint scanner has not opened yet to cancel, so not canceling");
        }
    }

    /**
     * Does no USB setup; reader startup happens in open or execute.
     */
    @Override
    public void onBind() {
        Log.d(TAG, "onBind()-NOT Initializing USB");

    }

    /**
     * Unbinding closes the reader, so a later client must open it again.
     */
    @Override
    public void onUnbind() {
        Log.d(TAG, "onUnbind");
        doStopCapturing(true);
    }

    /**
     * Only unregisters the receiver; the reader is closed by onUnbind or close, not here. An
     * exception from unregisterReceiver is logged, and the field is nulled so a second call does
     * nothing.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (usbReceiver != null) {
            try {
                this.service.unregisterReceiver(usbReceiver);
            } catch (Exception e) {
                Log.e(TAG, "unregisterReceiver - " + e.getMessage(), e);
            }
            usbReceiver = null;
        }

    }

    @Override
    public boolean isOpening() {
        return isOpening;
    }

    /**
     * Arms the open timeout; onConnectionTimeout fails the pending request unless stopApiTimeout
     * is called first.
     */
    @Override
    public void startApiTimeout() {
        Log.d(TAG, "startApiTimeout");
        apiTimeoutController.StartTimer();
    }

    @Override
    public void stopApiTimeout() {
        Log.d(TAG, "stopApiTimeout");
        apiTimeoutController.StopTimer();
    }


    /**
     * With the reader open, capture is posted straight to the handler without reopening. A
     * synchronous grab fails at once if the reader is closed; otherwise the reader is opened
     * first, and run_start_session starts the capture when messageToWhat is GRAB_FINGERPRINT.
     * Example: execute(true, false, GRAB_FINGERPRINT) on a closed reader waits RETRY_DELAY, checks
     * the bus, opens the reader, then captures and saves the PNG on success.
     */
    public void execute(boolean saveToDisk, boolean returnRawImage, int messageToWhat) {
        Log.d(TAG, "execute");
        //Disable the power timer
        service.powerController.disableTimer();
        // These three fields are set before any branch, so the replies of whichever path runs
        // carry the new what and options.
        this.saveToDisk = saveToDisk;
        this.messageToWhat = messageToWhat;
        this.returnRawImage = returnRawImage;
        if (isFPreaderOpen) {
            Log.d(TAG, "UareUFingerprintController:execute:the device is already open");
            // The threshold is read again on every capture, so a preference change applies without
            // reopening.
            goodScore = Preferences.getIntValue(Preferences.Preference.PREF_FINGERPRINT_THRESHOLD);
            Log.d(TAG, "PREF_FINGERPRINT_THRESHOLD: " + goodScore);
            Log.d(TAG, "starting capture using device serial number - " + mFPreader.GetDescription().serial_number);
            // Both queues are cleared so that frames from an earlier session cannot count toward a
            // new moving average.
            streaming = false;
            scoreQueue.clear();
            bitmapQueue.clear();
            handler.post(run_do_streaming);
        } else if (isDeviceIntializationOngoing) {
            Log.d(TAG, "UareUFingerprintController:execute:opening device in progress, ignoring new request");
            sendStatusToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, "device is opening");

        } else if (messageToWhat == ServiceConstants.GRAB_FINGERPRINT_SYNC) {
            sendStatusToClient(messageToWhat, ServiceConstants.RESULT_FAIL, "device is not open");

        } else {
            startApiTimeout();
            deviceOpened = false;
            handler.postDelayed(run_startup_delay, RETRY_DELAY);
        }


    }

    //////////////////
    // Helper methods
    //////////////////

    private boolean initializeUSB() {
        // Returns true at once when the bus is already marked initialized, without checking the
        // device again. Otherwise the peripheral must be present and hold USB permission. On a
        // permission refusal it also stops the open loop, fails the request and stops the timeout,
        // so the caller's retry ends at its next stopThread check.
        Log.d(TAG, "initializeUSB()");
        if (isUSBbusInitialized) {
            Log.d(TAG, "Current USB state is TRUE. ");
        } else {

            Log.d(TAG, "Current USB state is FALSE. Checking if the FP reader is on the BUS");

            if (isPeripheralAvailable()) {

                Log.d(TAG, "Found fingerprint reader on USB.");
                // Is FP reader holding permissions?
                UsbDevice foundDevice = null;
                // The device list is scanned for the same IDs that isPeripheralAvailable checked;
                // the first match is the device whose permission is tested.
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                for (UsbDevice device : deviceList.values()) {
                    if (device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID) {
                        foundDevice = device;
                        break;
                    }
                }
                if (usbManager.hasPermission(foundDevice)) {
                    Log.d(TAG, "isDeviceAvailable::Fingerprint Scanner does have permissions.");
                    isUSBbusInitialized = true;
                } else {
                    Log.d(TAG, "isDeviceAvailable::Fingerprint Scanner does not have permissions. Stopping opening of Scanner.");
                    isFPreaderOpen=false;
                    stopThread = true;
                    sendMessageToClient(messageToWhat, ServiceConstants.RESULT_FAIL);
                    stopApiTimeout();
                    if (permissionsFirstTime) {
                        //Permissions have already been requested before so requesting again.
                        Log.d(TAG, "isDeviceAvailable::Fingerprint Scanner already has had its initial permissions prompt now requesting it");
                        usbManager.requestPermission(foundDevice, permissionIntent);
                    }
                }
                // Set after every check that found the device, whatever the outcome, so only the
                // first such check in the controller's life skips the permission prompt.
                permissionsFirstTime = true;
            } else {
                Log.d(TAG, "Found NO fingerprint reader on USB.");
                // No retry is started here; run_check_device reposts itself when this returns
                // false.
                isFPreaderOpen = false;

            }
        }

        return isUSBbusInitialized;
    }


    // Recursive Runnables to Startup the peripheral
    private Runnable run_startup_delay = new Runnable() {

        @Override
        public void run() {
            // Resets the retry counter and the stop flag for a fresh open, then runs the first bus
            // check on a new thread instead of the handler thread.
            retry_count = 1;
            stopThread = false;
            openScannerThread = new Thread(run_check_device);
            openScannerThread.start();
        }
    };

    private Runnable run_check_device = new Runnable() {

        @Override
        public void run() {
            // Loops until the bus is ready or stopThread is set: each failure reposts this task on
            // handler after RETRY_DELAY, so every retry after the first runs on the handler
            // thread, not on openScannerThread. stopThread is checked again after initializeUSB
            // because doStopCapturing or the timeout may set it while the check runs.
            Log.d(TAG, "run_check_device: checking for device on bus before preceding - " + retry_count);
            Log.d(TAG, "run_check_device: stopThread - " + stopThread);
            if (!stopThread) {
                if (initializeUSB()) {
                    if (!stopThread) {
                        Log.d(TAG, "Fingerprint USB found. Preceding to Start Session...");
                        // This intermediate status always uses OPEN_FINGERPRINT as the what, even
                        // when the request was a grab.
                        sendStatusToClient(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_INTERMEDIATE, "Device initialized...");
                        handler.post(run_start_session);
                    } else {
                        Log.d(TAG, "run_check_device: stop() was called, not calling start_session");
                    }
                } else {
                    Log.d(TAG, "Fingerprint USB not found. Trying again...");
                    retry_count = retry_count + 1;
                    handler.postDelayed(run_check_device, RETRY_DELAY);
                }
            } else {
                Log.d(TAG, "run_check_device: stop() was called");
            }

        }
    };
    // This runnable does start session
    private Runnable run_start_session = new Runnable() {

        @Override
        public void run() {
            // Three cases: an open already in progress is ignored, an open reader goes straight to
            // capture or an OK reply, and a closed reader is initialized first. Only
            // GRAB_FINGERPRINT starts a capture and only OPEN_FINGERPRINT sends OK; any other
            // messageToWhat just leaves the reader open.
            Log.d(TAG, "doStartSession");
            Log.d(TAG, "USB State: " + String.valueOf(isUSBbusInitialized));
            Log.d(TAG, "FP Reader State: " + String.valueOf(isFPreaderOpen));
            Log.d(TAG, "Intialization Process State: " + String.valueOf(isDeviceIntializationOngoing));
            if (isDeviceIntializationOngoing) {
                Log.d(TAG, "Fingerprint Reader initializing ongoing");
            } else if (isFPreaderOpen) {
                Log.d(TAG, "doStartSession - isFPreaderOpen is true");
                // The open has completed, so the timeout must not fire during the capture that may
                // follow.
                stopApiTimeout();
                if (messageToWhat == ServiceConstants.GRAB_FINGERPRINT) {
                    goodScore = Preferences.getIntValue(Preferences.Preference.PREF_FINGERPRINT_THRESHOLD);
                    Log.d(TAG, "PREF_FINGERPRINT_THRESHOLD: " + goodScore);
                    Log.d(TAG, "starting capture using device serial number - " + mFPreader.GetDescription().serial_number);
                    streaming = false;
                    scoreQueue.clear();
                    bitmapQueue.clear();
                    handler.post(run_do_streaming);
                }else if (messageToWhat == ServiceConstants.OPEN_FINGERPRINT){
                    sendMessageToClient(messageToWhat, ServiceConstants.RESULT_OK);
                }
            } else if (!isFPreaderOpen) {
                // Set before initializeReader so that another session posted in the meantime falls
                // into the first branch.
                isDeviceIntializationOngoing = true;
                try {
                    if (initializeReader()) {
                        Log.d(TAG, "Fingerprint Reader init complete");
                        if (messageToWhat == ServiceConstants.GRAB_FINGERPRINT) {
                            goodScore = Preferences.getIntValue(Preferences.Preference.PREF_FINGERPRINT_THRESHOLD);
                            Log.d(TAG, "PREF_FINGERPRINT_THRESHOLD: " + goodScore);
                            Log.d(TAG, "starting capture using device serial number - " + mFPreader.GetDescription().serial_number);
                            streaming = false;
                            scoreQueue.clear();
                            bitmapQueue.clear();
                            handler.post(run_do_streaming);
                        }else if (messageToWhat == ServiceConstants.OPEN_FINGERPRINT){
                            sendMessageToClient(messageToWhat, ServiceConstants.RESULT_OK);
                        }

                    } else {
                        Log.e(TAG, "Fingerprint reader init failed" );
                        sendStatusToClient(messageToWhat, ServiceConstants.RESULT_FAIL, "Fingerprint capture failed");
                        // doStopCapturing(true) closes the reader.
                        doStopCapturing(true);
                        stopApiTimeout();
                        return;
                    }



                } catch (Exception ex) {
                    // Any unexpected error closes the reader and clears both flags, so the next
                    // open starts again from the bus check.
                    Log.w(TAG, "doStartSession Exception" + ex.getMessage());
                    sendStatusToClient(messageToWhat, ServiceConstants.RESULT_FAIL, "Fingerprint reader failed to start");
                    doStopCapturing(true);
                    isUSBbusInitialized = false;
                    isFPreaderOpen = false;
                }
                // Reached after a successful initialization and after an exception, so the timeout
                // is stopped in both cases.
                stopApiTimeout();

            }
        }
    };




    /**
     * True only when both the collection and the reader exist and the reader reports READY; a
     * library error while reading the status gives false.
     */
    private boolean isDeviceReady() {
        boolean isReady = false;
        try {
            if (mFPreaders != null && mFPreader != null && (mFPreader.GetStatus().status == Reader.ReaderStatus.READY)) {
                Log.d(TAG, "isDeviceReady is TRUE:" + mFPreader.GetStatus().status);
                isReady = true;
            } else {
                if (mFPreader != null) {
                    Log.d(TAG, "isDeviceReady is FALSE:" + mFPreader.GetStatus().status);
                } else {
                    Log.d(TAG, "isDeviceReady is FALSE: reader NULL");
                }

            }
        } catch (UareUException e) {
            Log.d(TAG, "isDeviceReady Exception:" + e.getMessage());
            e.printStackTrace();
        }
        return isReady;
    }

    /**
     * Requires the bus to be marked initialized, else it returns false at once. An existing reader
     * is reused if it is READY; otherwise the collection is fetched with mContext and its first
     * reader is opened with exclusive priority. A failure at any step returns false, and the
     * result is also stored in isFPreaderOpen.
     */
    private boolean initializeReader() {
        Boolean res;
        if (!isUSBbusInitialized) {
            Log.d(TAG, "USB bus not intialized. Cannot intilalize fingerprint reader");
            res = false;
        } else {
            // Cleared first, so every early return below leaves the reader marked closed.
            isFPreaderOpen=false;
            try {
                if (mFPreaders != null && mFPreader != null) {
                    Log.d(TAG, "Fingerprint reader already intializaed, Checking status");
                    if (isDeviceReady()) {
                        Log.d(TAG, "Fingerprint Reader is READY");

                    } else {
                        // A reader that exists but is not READY is not reopened here;
                        // doStopCapturing must drop it before a later attempt can build a new one.
                        Log.d(TAG, "Fingerprint Reader is NOT READY");
                        isDeviceIntializationOngoing = false;
                        return false;
                    }
                } else {
                    Log.d(TAG, "reader is null or not intialized, so intializing sensor");
                    try {

                        // getReaders needs the context set through setContext; a library error
                        // here fails initialization before any reader is chosen.
                        mFPreaders = UareUUtils.getInstance().getReaders(mContext);
                        mFPquality = UareUGlobal.GetQuality();
                    } catch (UareUException e) {
                        Log.w(TAG, "getReaders() Exception - " + e.getMessage());
                        isDeviceIntializationOngoing = false;
                        return false;
                    }
                    if (mFPreaders == null || mFPreaders.size() == 0) {
                        Log.w(TAG, "getReaders retruned null or zero readers");
                        isDeviceIntializationOngoing = false;
                        return false;
                    }
                    //use the first reader in the collection
                    mFPreader = mFPreaders.get(0);
                    Log.d(TAG, "serial number - " + mFPreader.GetDescription().serial_number);
                    try {
                        // On failure this path also sends a FAIL status before returning false,
                        // and run_start_session sends its own FAIL status as well.
                        mFPreader.Open(Reader.Priority.EXCLUSIVE);


                    } catch (Exception e) {
                        Log.e(TAG, "reader Open Exeception:" + e.getMessage());
                        e.printStackTrace();
                        sendStatusToClient(messageToWhat, ServiceConstants.RESULT_FAIL, "Fingerprint reader failed to start");
                        isDeviceIntializationOngoing = false;
                        return false;
                    }

                }
                // Reached for both a reused reader and a newly opened one.
                res = true;
                Log.d(TAG, "serial number - " + mFPreader.GetDescription().serial_number);
            } catch (Exception ex) {
                res = false;
                Log.d(TAG, "initializeReader Exception:  " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
            isDeviceIntializationOngoing = false;
            isFPreaderOpen = res;
        }
        return res;
    }


    /**
     * Starts a capture that returns at once; captureCallback receives the result later. Before the
     * request it tells the client to place a finger, marks the session active so that
     * sendCaptureResult will report, and lights the blue LED, which the callback turns off. Any
     * exception fails the request, closes the reader and power-cycles the sensor without
     * restarting capture.
     */
    private void doAsyncCaptureWithoutStreaming() {
        try {
            if (isFPreaderOpen) {
                sendMessageToClient(ServiceConstants.RESULT_INTERMEDIATE, "Place finger on sensor", null, null);
                deviceOpened = true;
                capturing = true;
                Log.d(TAG, "Requesting Capture ...");
                LEDcontroller.setLED(Color.BLUE, true);
                mFPreader.CaptureAsync(Fid.Format.ISO_19794_4_2005, Reader.ImageProcessing.IMG_PROC_PIV,
                        RESOLUTION, -1, captureCallback);
                Log.d(TAG, "Issued Request to Capture asynchronously...");

            }else {

                sendMessageToClient(ServiceConstants.RESULT_FAIL, "Fingerprint reader failed to start", null, null);
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "Capture Image Exception" + Arrays.toString(e.getStackTrace()));
            String hint = "Fingerprint Capture  Error-Try Again";
            int result = ServiceConstants.RESULT_FAIL;
            sendMessageToClient(result, hint, null, null);
            LEDcontroller.setLED(Color.BLUE, false);

            doStopCapturing(true);
            doHardReset(false);
        }
        // Runs after success and failure alike: while a reader is still held and the power mode is
        // not already ALLOFF, the power controller is asked to switch everything off after its
        // delay. After the exception path the reader is null, so no switch is requested.
        if (mFPreader != null && service.getPowerController().getMode() != PowerController.PowerMode.ALLOFF) {
            service.getPowerController().setAllOffModeAfterDelay();
        } else {
            Log.v(TAG, "doAsyncCaptureWithoutStreaming::session stopped returning...");
        }
    }



    /**
     * Blocking variant of the asynchronous capture: Capture returns only when the reader finishes,
     * so the calling thread waits and the LED is turned off here instead of in a callback.
     * Reporting matches captureCallback.
     */
    private void doCaptureWithoutStreaming() {
        try {
            if (isFPreaderOpen) {
                sendMessageToClient(ServiceConstants.RESULT_INTERMEDIATE, "Place finger on sensor", null, null);
                deviceOpened = true;
                capturing = true;
                Reader.CaptureResult res;
                Log.d(TAG, "Requesting Capture ...");
                LEDcontroller.setLED(Color.BLUE, true);
                res = mFPreader.Capture(Fid.Format.ISO_19794_4_2005, Reader.ImageProcessing.IMG_PROC_PIV, RESOLUTION, -1);
                LEDcontroller.setLED(Color.BLUE, false);
                Log.d(TAG, "Returned from Capture ...");
                if (res != null) {
                    // Reports the quality verdict first; with an image, the OK message below
                    // follows, so the client sees an intermediate reply and then a final one.
                    sendCaptureResult(res);
                    //Check that an image was returned
                    if (res.image != null) {
                        Log.d(TAG, "Received image from Capture, checking quality ...");

                        // Only the first view is used; its bytes, width and height make the
                        // bitmap, and the same bytes are sent as the raw image.
                        Bitmap bitmap = UareUUtils.GetBitmapFromRaw(res.image.getViews()[0].getImageData(),
                                res.image.getViews()[0].getWidth(),
                                res.image.getViews()[0].getHeight());

                        String hint = String.format("Captured image quality: %d. Score: %d / %d",
                                res.image.getViews()[0].getQuality(), res.score, goodScore);
                        Log.d(TAG, "doCaptureWithoutStreaming - " + hint);
                        int result = ServiceConstants.RESULT_OK;
                        String filepath = null;
                        if (saveToDisk) {

                            long startTime = System.currentTimeMillis();
                            filepath = new File(Environment.getExternalStorageDirectory(), FINGERPRINT_FILENAME).getPath();
                            Log.d(TAG, "Saving Bitmap to disk. Byte Count : " + bitmap.getByteCount());
                            Utils.savePNG(filepath, bitmap);
                            long endTime = System.currentTimeMillis();
                            Log.d(TAG, "startTime: " + startTime);
                            Log.d(TAG, "endTime: " + endTime);
                            Log.d(TAG, "Image Save to Disk took: " + (endTime - startTime) + " milliseconds");
                        }
                        // Cleared before the final reply, so a cancel that follows does not send
                        // Capture Stopped.
                        capturing = false;
                        sendMessageToClient(result, hint, bitmap, filepath, res.image.getViews()[0].getImageData());
                    } else {
                        //No image returned, the capture result was reported above
                        if(res.quality != null) {
                            Log.d(TAG, "Capture Image is NULL. Quality Score is:" + res.quality.toString());
                        }else {
                            Log.d(TAG, "Capture Image is NULL");
                        }
                    }
                } else {
                    //No capture result, report failure.
                    Log.d(TAG, "Capture Result is NULL!");
                    // With a null result, sendCaptureResult sends Error capturing fingerprint as a
                    // FAIL, but only if deviceOpened is still true.
                    sendCaptureResult(res);
                }
            }else {
                sendMessageToClient(ServiceConstants.RESULT_FAIL, "Fingerprint reader failed to start", null, null);
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "Capture Image Exception" + Arrays.toString(e.getStackTrace()));
            String hint = "Fingerprint Capture  Error-Try Again";
            int result = ServiceConstants.RESULT_FAIL;
            sendMessageToClient(result, hint, null, null);
            LEDcontroller.setLED(Color.BLUE, false);
            doStopCapturing(true);
            doHardReset(false);
        }
        if (mFPreader != null && service.getPowerController().getMode() != PowerController.PowerMode.ALLOFF) {
            service.getPowerController().setAllOffModeAfterDelay();
        } else {
            Log.v(TAG, "doCaptureWithoutStreaming::session stopped returning...");
        }
    }

    /**
     * Power-cycles the sensor through SysfsHelper: off, wait one second, mark the bus
     * uninitialized and close the reader, power on, wait one second, so it blocks its thread for
     * about two seconds. With restartCapture true it posts run_do_streaming, whose capture
     * proceeds only if isFPreaderOpen is true.
     */
    private void doHardReset(Boolean restartCapture) {
        Log.d(TAG, "doHardReset with restartCapture = " + restartCapture.toString());

        usbEnabler = new SysfsHelper();
        try {
            if (usbEnabler != null) {
                Log.d(TAG, "doHardReset - Turning OFF power");
                usbEnabler.setFingerPrintSensorEnabled(false);
                Thread.sleep(1000);
                isUSBbusInitialized = false;
                // Closing between power off and power on means the next open must find the device
                // on the bus again.
                doStopCapturing(true);
                usbEnabler.setFingerPrintSensorEnabled(true);
                Thread.sleep(1000);
            } else {
                Log.e(TAG, "doHardReset NOT doing anything because usbEnabler was NULL");
            }
            if (restartCapture) {
                handler.post(run_do_streaming);
            }
        } catch (Exception e) {
            Log.e(TAG, "doHardReset Exception: Do nothing");
        }

    }

    /**
     * Completion handler for CaptureAsync. It turns the LED off and reports the quality verdict.
     * For an image, it builds a bitmap from the first view, saves it when saveToDisk is set, and
     * sends RESULT_OK with the hint, bitmap, path and raw bytes. Without an image, nothing beyond
     * the verdict is sent.
     */
    Reader.CaptureCallback captureCallback = new Reader.CaptureCallback(){

        @Override
        public void CaptureResultEvent(Reader.CaptureResult res) {
            Log.d(TAG, "Inside CaptureCallback ...");
            LEDcontroller.setLED(Color.BLUE, false);

            if (res != null) {
                sendCaptureResult(res);
                //Check that an image was returned
                if (res.image != null) {
                    Log.d(TAG, "Received image from Capture, checking quality ...");

                    Bitmap bitmap = UareUUtils.GetBitmapFromRaw(res.image.getViews()[0].getImageData(),
                            res.image.getViews()[0].getWidth(),
                            res.image.getViews()[0].getHeight());

                    // Example: view quality 0, score 5 and goodScore 100 give the hint Captured
                    // image quality: 0. Score: 5 / 100.
                    String hint = String.format("Captured image quality: %d. Score: %d / %d",
                            res.image.getViews()[0].getQuality(), res.score, goodScore);
                    Log.d(TAG, "doAsyncCaptureWithoutStreaming - captureCallback -" + hint);
                    int result = ServiceConstants.RESULT_OK;
                    String filepath = null;
                    if (saveToDisk) {

                        long startTime = System.currentTimeMillis();
                        filepath = new File(Environment.getExternalStorageDirectory(), FINGERPRINT_FILENAME).getPath();
                        Log.d(TAG, "Saving Bitmap to disk. Byte Count : " + bitmap.getByteCount());
                        Utils.savePNG(filepath, bitmap);
                        long endTime = System.currentTimeMillis();
                        Log.d(TAG, "startTime: " + startTime);
                        Log.d(TAG, "endTime: " + endTime);
                        Log.d(TAG, "Image Save to Disk took: " + (endTime - startTime) + " milliseconds");
                    }
                    capturing = false;
                    sendMessageToClient(result, hint, bitmap, filepath, res.image.getViews()[0].getImageData());
                } else {
                    //No image returned, the capture result was reported above
                    if (res.quality != null) {
                        Log.d(TAG, "Capture Image is NULL. Quality Score is:" + res.quality.toString());
                    } else {
                        Log.d(TAG, "Capture Image is NULL");
                    }
                }
            } else {
                //No capture result, report failure.
                Log.d(TAG, "Capture Result is NULL!");
                sendCaptureResult(res);
            }
        }
    };

    /**
     * Maps the capture quality to a hint and a result code: GOOD gives RESULT_INTERMEDIATE, and
     * every other value gives RESULT_FAIL, CANCELED by keeping the initial value. A missing image
     * overrides both; for example, GOOD with no image sends FAIL with Unable to capture
     * fingerprint. followed by the result's toString. Nothing is sent unless deviceOpened is true,
     * so events after a cancel or stop are dropped.
     */
    private void sendCaptureResult(Reader.CaptureResult cap_result) {
        int result = ServiceConstants.RESULT_FAIL;
        String hint;

        if (cap_result != null) {
            if (cap_result.quality != null) {
                switch (cap_result.quality) {
                    case FAKE_FINGER:
                        hint = "Fake finger";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case NO_FINGER:
                        hint = "No finger";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case CANCELED:
                        hint = "Capture cancelled";
                        break;
                    case TIMED_OUT:
                        hint = "Capture timed out";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case FINGER_TOO_LEFT:
                        hint = "Finger too left";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case FINGER_TOO_RIGHT:
                        hint = "Finger too right";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case FINGER_TOO_HIGH:
                        hint = "Finger too high";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case FINGER_TOO_LOW:
                        hint = "Finger too low";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case FINGER_OFF_CENTER:
                        hint = "Finger off center";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case SCAN_SKEWED:
                        hint = "Scan skewed";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case SCAN_TOO_SHORT:
                        hint = "Scan too short";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case SCAN_TOO_LONG:
                        hint = "Scan too long";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case SCAN_TOO_SLOW:
                        hint = "Scan too slow";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case SCAN_TOO_FAST:
                        hint = "Scan too fast";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case SCAN_WRONG_DIRECTION:
                        hint = "Wrong direction";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case READER_DIRTY:
                        hint = "Reader dirty";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                    case GOOD:
                        hint = "Image Good";
                        result = ServiceConstants.RESULT_INTERMEDIATE;
                        break;
                    default:
                        hint = "Unknown Status";
                        result = ServiceConstants.RESULT_FAIL;
                        break;
                }
            } else {
                Log.e(TAG, " capture result quality returned NULL");
                hint = "Error capturing fingerprint";
                result = ServiceConstants.RESULT_FAIL;
            }
            if(cap_result.image == null){
                Log.d(TAG, " capture result image returned NULL");
                hint = "Unable to capture fingerprint.";
                if (cap_result.quality != null) {
                    hint += cap_result.toString();
                }
                result = ServiceConstants.RESULT_FAIL;
            }
        } else {
            Log.e(TAG, " capture result returned NULL");
            hint = "Error capturing fingerprint";
            result = ServiceConstants.RESULT_FAIL;
        }
        if(deviceOpened){
            sendMessageToClient(result, hint, null, null);
        }
    }

    /**
     * Tears down in a fixed order: stop the opening thread, clear the frame queues, stop
     * streaming, cancel any capture, and, with closeReader, also stop the timeout, close the
     * reader, drop both static references and re-enable the camera. It then always turns the LED
     * off, disables the power timer, and clears deviceOpened and isUSBbusInitialized, so the next
     * bus check in initializeUSB starts over even if the reader stayed open.
     */
    private void doStopCapturing(Boolean closeReader) {
        Log.d(TAG, "doStopCapturing with Close Reader " + closeReader.toString());

        if (openScannerThread != null && openScannerThread.isAlive()) {
            Log.d(TAG, "doStopCapturing: openScannerThread may still be alive");
            // stopThread is set before the interrupt, so the opening loop and its posted retries
            // stop at their next check even if the interrupt lands outside a blocking call.
            stopThread = true;
            openScannerThread.interrupt();
            openScannerThread = null;
        }
        scoreQueue.clear();
        bitmapQueue.clear();

        if (mFPreader != null) {
            try {
                if (streaming) {
                    mFPreader.StopStreaming();
                    streaming = false;
                }
                try {
                    // Cancel errors are logged and do not prevent the close below.
                    mFPreader.CancelCapture();
                } catch (UareUException ignore) {
                    /* already stopped */
                    Log.w(TAG, "CancelCapture Error- " + ignore.getMessage());
                    ignore.printStackTrace();
                }
                if (closeReader) {
                    stopApiTimeout();
                    try {
                        mFPreader.Close();
                    } catch (UareUException ignore) {
                        /* already stopped */
                        Log.w(TAG, "Close reader Error- " + ignore.getMessage());
                        ignore.printStackTrace();

                    }
                    // Dropped even if Close failed, so the next initializeReader always fetches a
                    // fresh collection.
                    mFPreader = null;
                    mFPreaders = null;
                    // enable camera to prevent any conflicts with the Digital Persona APIs
                    UareUUtils.getInstance().enableCamera();
                    isFPreaderOpen = false;
                }
                Log.d(TAG, "doStopCapturing- complete without errors");
            } catch (UareUException e) {
                Log.w(TAG, "doStopCapturing Error- " + e.getMessage());
                mFPreader = null;
                mFPreaders = null;
                isFPreaderOpen = false;
            }
        } else {
            Log.d(TAG, "doStopCapturing- Reader already null, not doing anything");
        }
        LEDcontroller.setLED(Color.BLUE, false);
        service.getPowerController().disableTimer();
        deviceOpened = false;
        isUSBbusInitialized = false;
    }

    /**
     * Replies with what set to messageToWhat and the result in arg1; the hint, bitmap and path go
     * into the bundle only when non-null, under FP_HINT, FP_BITMAP and FP_FILEPATH.
     */
    private void sendMessageToClient(int result, String hint, Bitmap bitmap, String filepath) {
        String str = "sendMessageToClient";
        if (hint != null) {
            str += " - " + hint;
        }
        if (bitmap != null) {
            str += " ( " + bitmap.getWidth() + ", " + bitmap.getHeight() + " )";
        }
        Log.d(TAG, str);
        Message msg = Message.obtain(null, messageToWhat, result, 0);
        Bundle bundle = new Bundle();

        if (hint != null) {
            bundle.putString("FP_HINT", hint);
        }
        if (bitmap != null) {
            bundle.putParcelable("FP_BITMAP", bitmap);
        }
        if (filepath != null) {
            bundle.putString("FP_FILEPATH", filepath);
        }

        msg.setData(bundle);
        service.sendMessageToClient(msg);
    }
    /**
     * Same as the four-argument form, plus the raw image bytes under FP_RAW_IMAGE and a marker
     * string under FP_RAW_IMAGE_HINT, both added only when returnRawImage is set and bytes are
     * given.
     */
    private void sendMessageToClient(int result, String hint, Bitmap bitmap, String filepath, byte[] rawImage) {
        String str = "sendMessageToClient";
        if (hint != null) {
            str += " - " + hint;
        }
        if (bitmap != null) {
            str += " ( " + bitmap.getWidth() + ", " + bitmap.getHeight() + " )";
        }
        Log.d(TAG, str);
        Message msg = Message.obtain(null, messageToWhat, result, 0);
        Bundle bundle = new Bundle();

        if (hint != null) {
            bundle.putString("FP_HINT", hint);
        }
        if (bitmap != null) {
            bundle.putParcelable("FP_BITMAP", bitmap);
        }
        if (filepath != null) {
            bundle.putString("FP_FILEPATH", filepath);
        }
        if (returnRawImage && rawImage != null) {
            bundle.putByteArray("FP_RAW_IMAGE", rawImage);
            bundle.putString("FP_RAW_IMAGE_HINT", "FP_RAW_IMAGE");
        }

        msg.setData(bundle);
        service.sendMessageToClient(msg);
    }


    /**
     * Replies with an explicit what, an empty bundle and 0 in arg2.
     */
    private void sendMessageToClient(int command, int result) {
        Log.d(TAG, "sendMessageToClient. command: "+command+" result: "+result);
        Message msg = Message.obtain(null, command, result, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        service.sendMessageToClient(msg);

    }

    /**
     * Like the two-argument form but carries reason in arg2; close uses it for its replies.
     */
    private void sendMessageToClient(int command, int result, int reason) {
        Log.d(TAG, "sendStatusMesageToClient: sending command:" + command);
        Log.d(TAG, "sendStatusMesageToClient: sending result:" + result);
        Log.d(TAG, "sendStatusMesageToClient: sending reason:" + reason);
        Message msg = Message.obtain(null, command, result, reason);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        service.sendMessageToClient(msg);
    }

    /**
     * Status with an explicit what; FP_HINT is always put, even when hint is null.
     */
    private void sendStatusToClient(int command, int result, String hint) {
        Log.d(TAG, "sendStatusToClient: sending command:" + command);
        Log.d(TAG, "sendStatusToClient: sending result:" + result);
        Log.d(TAG, "sendStatusToClient: sending hint:" + hint);
        Message msg = Message.obtain(null, command, result, 0);
        Bundle bundle = new Bundle();

        bundle.putString("FP_HINT", hint);

        msg.setData(bundle);
        service.sendMessageToClient(msg);
    }


    /**
     * Status under messageToWhat, the what of the current request.
     */
    private void sendStatusToClient(int result, String hint) {
        Log.d(TAG, "sendStatusToClient: sending result:" + result);
        Log.d(TAG, "sendStatusToClient: sending hint:" + hint);
        Message msg = Message.obtain(null, messageToWhat, result, 0);
        Bundle bundle = new Bundle();

        bundle.putString("FP_HINT", hint);

        msg.setData(bundle);
        service.sendMessageToClient(msg);
    }

    /***********************************************************************************************
     * Run code
     **********************************************************************************************/

    private Runnable run_do_streaming = new Runnable() {

        // Runs doAsyncCaptureWithoutStreaming on the handler thread; every capture start in this
        // class posts this task.
        @Override
        public void run() {
            doAsyncCaptureWithoutStreaming();
        }
    };
    /**
     * Ties the TimeoutController timer to this controller's isOpening flag; StartTimer and
     * StopTimer are reached through startApiTimeout and stopApiTimeout.
     */
    private class OpenTimeoutController extends TimeoutController{

        void StartTimer(){
            isOpening = true;
            waitForConnection();
        }

        void StopTimer(){
            isOpening = false;
            disableTimer();
        }

        /**
         * Fires when an open takes too long. It stops the opening loop, tells the power controller
         * the fingerprint mode timed out, fails the pending request under messageToWhat and files
         * a bug report, whose own failures are only printed. Retries of run_check_device already
         * posted end at their stopThread check.
         */
        @Override
        public void onConnectionTimeout() {
            Log.d(TAG, "onConnectionTimeout");
            stopThread = true;
            isOpening = false;
            if(openScannerThread!=null) {
                openScannerThread.interrupt();
                openScannerThread = null;
            }
            service.getPowerController().updateMode(PowerController.PowerMode.FINGERPRINT, false, ServiceConstants.TIMED_OUT,false);
            sendMessageToClient(messageToWhat, ServiceConstants.RESULT_FAIL);
                try {
                    BugReportManager.getInstance()
                            .submitTicket("UareUFingerprintController Open API", "30 second peripheral timeout");
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }
    }

    /**
     * Only logs: it matches the device IDs from EXTRA_DEVICE, then reports attach events with the
     * permission and bus state, permission results and detaches. It changes no flags, and the only
     * state it sets is usbManager while that is still null. Intents without a matching device are
     * ignored.
     */
    private class DeviceAttachedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "DeviceAttachedReceiver");

            UsbDevice attached_device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            boolean found = false;
            String action = intent.getAction();

            //Check For Supported Devices
            if (attached_device != null) {
                if (attached_device.getVendorId() == VENDOR_ID && attached_device.getProductId() == PRODUCT_ID) {
                    found = true;
                }
            }
            if (found) {
                String str = String.format("DeviceAttachedReceiver::UareUFingerprintController - found: %s, Action: %s, Device: %s",
                        String.valueOf(found), action, attached_device.toString());
                Log.d(TAG, str);
                if (usbManager == null) {
                    usbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
                }
                // Either the custom attach action or the platform attach action counts as an
                // attach.
                if (action.equals("com.zalrafen.usbeventreceiver.ACTION_USB_DEVICE_ATTACHED")
                        || action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    Log.d(TAG, "DeviceAttachedReceiver::UareUFingerprintController - Attached Device");

                    if (!usbManager.hasPermission(attached_device))
                        Log.d(TAG, "DeviceAttachedReceiver::UareUFingerprintController - fingerprint scanner does not have permissions...");
                    else {
                        Log.d(TAG, "DeviceAttachedReceiver::UareUFingerprintController - fingerprint scanner does have permissions...");
                    }
                    if (!isUSBbusInitialized) {
                        Log.d(TAG, "DeviceAttachedReceiver::UareUFingerprintController - USBbus not initialized yet...");
                    } else {
                        Log.d(TAG, "DeviceAttachedReceiver::UareUFingerprintController - fingerprint scanner is initialized!!!: " + attached_device.getDeviceName());
                    }
                } else {
                    if (action.equals(ACTION_USB_PERMISSION)) {
                        Log.d(TAG, "DeviceAttachedReceiver::UareUFingerprintController - Permissions");
                        // A denied permission is only logged; no new request is made here.
                        boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        if (!permissionGranted) {
                            Log.d(TAG, "DeviceAttachedReceiver::UareUFingerprintController - permission denied: Request Again");
                        } else {
                            if (action.equals(ACTION_USB_PERMISSION)) {
                                Log.d(TAG, "DeviceAttachedReceiver::UareUFingerprintController - permissions have been granted");
                            }
                        }
                    } else {
                        if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                                || intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                            Log.d(TAG, "DeviceAttachedReceiver::UareUFingerprintController - Valid Device Detached....");
                        } else {
                            Log.d(TAG, "DeviceAttachedReceiver::UareUFingerprintController - ignoring invalid Action:" + action);
                        }
                    }
                }
            } else {
                Log.d(TAG, "DeviceAttachedReceiver::UareUFingerprintController - ignoring invalid device");
            }
        }
    }

    /**
     * Availability is judged by the IDs through Utils.checkUsbDevice, not by permission.
     */
    @Override
    public boolean isPeripheralAvailable() {
        return  Utils.checkUsbDevice(service,VENDOR_ID,PRODUCT_ID);
    }

    /**
     * Takes one stream frame. A score strictly above goodScore saves the PNG, stops capture
     * without closing the reader and replies RESULT_OK; otherwise it replies RESULT_INTERMEDIATE.
     * For example, with goodScore 60, a score of 61 succeeds and 60 stays intermediate. A missing
     * frame stops capture and sends Streaming Error. It reposts run_do_streaming after
     * STREAMING_DELAY only while streaming is true.
     */
    private void doStreaming() {

        Reader.CaptureResult res = null;
        String filepath = null;
        Bitmap bitmap = null;

        try {
            // Stream frames use the ANSI 381-2004 format, unlike the ISO format of the capture
            // paths; an exception leaves res null and takes the error branch.
            res = mFPreader.GetStreamImage(Fid.Format.ANSI_381_2004,
                    Reader.ImageProcessing.IMG_PROC_PIV, RESOLUTION);
        } catch (Exception e) {
            Log.w(TAG, "GetStreamImage error" + e.getMessage());
        }

        if (res != null && res.image != null) {

            //Convert Image to Bitmap
            String hint = String.format("Stream Quality : %d / %d", res.score, goodScore);
            Log.d(TAG, "doStreaming - " + hint);
            bitmap = UareUUtils.GetBitmapFromRaw(res.image.getViews()[0].getImageData(),
                    res.image.getViews()[0].getWidth(),
                    res.image.getViews()[0].getHeight());

            int result = ServiceConstants.RESULT_INTERMEDIATE;
            if (res.score > goodScore) {


                // File name
                filepath = new File(Environment.getExternalStorageDirectory(), FINGERPRINT_FILENAME).getPath();
                //Convert bitmap to PNG and save to disk
                Log.d(TAG, "Saving Bitmap to disk. Byte Count : " + bitmap.getByteCount());
                Utils.savePNG(filepath, bitmap);

                result = ServiceConstants.RESULT_OK;

                doStopCapturing(false);


            }
            sendMessageToClient(result, hint, bitmap, filepath, res.image.getViews()[0].getImageData());
        } else {
            Log.d(TAG, "getStreamImage - null");
            doStopCapturing(false);
            sendMessageToClient(ServiceConstants.RESULT_FAIL, "Streaming Error", bitmap, filepath);
        }
        if (streaming) {
            handler.postDelayed(run_do_streaming, STREAMING_DELAY);
        }
        // Requested after every frame, whether or not the frame succeeded.
        service.getPowerController().setAllOffModeAfterDelay();
    }

    /**
     * Like doStreaming, but judges the last QUEUE_SIZE frames together. Each frame's score and
     * bitmap enter the two queues, dropping the oldest when full, and getGoodIndex picks the best
     * of them once their average meets goodScore. The reply then carries that best frame's bitmap
     * and score, while the raw bytes are those of the newest frame.
     */
    private void doStreaming_movingAverage() {

        Reader.CaptureResult res = null;

        try {
            res = mFPreader.GetStreamImage(Fid.Format.ANSI_381_2004,
                    Reader.ImageProcessing.IMG_PROC_PIV, RESOLUTION);
        } catch (Exception e) {
            Log.w(TAG, "GetStreamImage error" + e.getMessage());
        }

        if (res != null && res.image != null) {

            //Convert Image to Bitmap
            String hint = String.format("score: %d", res.score);
            Log.d(TAG, "doStreaming - " + hint);
            Bitmap bitmap = UareUUtils.GetBitmapFromRaw(res.image.getViews()[0].getImageData(),
                    res.image.getViews()[0].getWidth(),
                    res.image.getViews()[0].getHeight());

            // save the score and... the bitmap
            // remove previous if full
            while (scoreQueue.size() >= QUEUE_SIZE) {
                scoreQueue.remove();
            }
            scoreQueue.add(res.score);

            // save the bitmap
            while (bitmapQueue.size() >= QUEUE_SIZE) {
                bitmapQueue.remove();
            }
            bitmapQueue.add(bitmap);

            //Default filepath for intermediate result, set to null. If result turn out to be a success then it will be populated
            String filepath = null;

            int result = ServiceConstants.RESULT_INTERMEDIATE;
            int good_index = getGoodIndex();
            if (good_index >= 0) {
                // we have a good score
                int score = scoreQueue.get(good_index);
                // This can be an older frame than res when the best score came earlier in the
                // window.
                bitmap = bitmapQueue.get(good_index);

                // File name
                filepath = new File(Environment.getExternalStorageDirectory(), FINGERPRINT_FILENAME).getPath();
                //Convert bitmap to PNG and save to disk
                Utils.savePNG(filepath, bitmap);

                hint = String.format("captured: %d", score);
                result = ServiceConstants.RESULT_OK;

                doStopCapturing(false);

            }
            sendMessageToClient(result, hint, bitmap, filepath, res.image.getViews()[0].getImageData());
        } else {
            // A missing frame stops capture without any reply to the client.
            Log.d(TAG, "getStreamImage - null");
            doStopCapturing(false);
        }
        if (streaming) {
            handler.postDelayed(run_do_streaming, STREAMING_DELAY);
        }
        service.getPowerController().setAllOffModeAfterDelay();
    }

    /**
     * Returns -1 until the queue holds exactly QUEUE_SIZE scores. It then averages them with
     * integer division and, if the average is at least goodScore, returns the index of the first
     * highest score. Example with scores 40, 70, 55: the total 165 gives an average of 55 and the
     * highest value is at index 1, so goodScore 50 returns 1 and goodScore 56 returns -1. Scores
     * that are all 0 or below return -1, since max_value starts at 0.
     */
    private int getGoodIndex() {

        int good_index = -1;
        if (scoreQueue.size() != QUEUE_SIZE) {
            // if the list is not full at least once... do nothing
            return good_index;
        }

        int total = 0;
        int max_value = 0;
        for (int i = 0; i < QUEUE_SIZE; i++) {
            int value = scoreQueue.get(i);
            total += value;
            if (max_value < value) {
                max_value = value;
                good_index = i;
            }
        }
        int score = total / QUEUE_SIZE;

        if (score < goodScore) {
            // the average is not good enough
            good_index = -1;
        }

        return good_index;
    }


    /***********************************************************************************************
     * convert FMD
     **********************************************************************************************/

    public void convertFmd(Message incoming_msg) {
        // Builds a template from a client bitmap: it reads FP_BITMAP and FP_FORMAT, turns the
        // bitmap into one gray byte per pixel, creates the FMD at RESOLUTION, writes the NFIQ
        // value into it, and replies with the bytes under FMD_DATA_1 using the incoming what. A
        // missing bundle or bitmap, a missing engine or quality object, or a library error yields
        // service.sendErrorMessageToClient.
        Bitmap image_bitmap;
        Log.d(TAG, "convertFmd");
        // Reading the message
        Bundle bundle = incoming_msg.getData();
        if (bundle == null) {
            service.sendErrorMessageToClient(incoming_msg.what);
            return;
        }
        try {
           image_bitmap = bundle.getParcelable("FP_BITMAP");
        }catch(Exception e) {
            Log.d(TAG, "failed to receive bitmap from the message");
            sendMessageToClient(ServiceConstants.RESULT_FAIL, "No input image", null, null);
            return;
        }

        if (image_bitmap == null) {
            service.sendErrorMessageToClient(incoming_msg.what);
            return;
        }
        Fmd.Format fmd_format = getFmdFormatFromBundle(bundle);

        Log.d(TAG, "Read image from Memory. Byte Count :" + image_bitmap.getByteCount());

        // Getting raw data from the bitmap
        ByteBuffer buffer = ByteBuffer.allocate(image_bitmap.getWidth() * image_bitmap.getHeight());
        Bitmap bm = Utils.toGrayscale(image_bitmap, buffer);

        Engine engine = UareUGlobal.GetEngine();
        Quality quality = UareUGlobal.GetQuality();

        Fmd data;
        if (engine != null && quality != null) {
            try {

                Log.d(TAG, "Requesting FMD creating for bitmap with Width =" + bm.getWidth() + " and Height =" + bm.getHeight());
                data = engine.CreateFmd(buffer.array(), bm.getWidth(), bm.getHeight(), RESOLUTION, 0, 0, fmd_format);
                // NFIQ quality of the raw image is written into byte 26 of the FMD data
                int nfiq = quality.NfiqRaw(buffer.array(), bm.getWidth(), bm.getHeight(), RESOLUTION, 8, Quality.QualityAlgorithm.QUALITY_NFIQ_NIST);
                Log.d(TAG, "Received FMD of size: " + data.getData().length);
                Log.d(TAG, "Received Quality of : " + nfiq);
                byte[] fmd_data = data.getData();
                fmd_data[26] = (byte) nfiq;
            } catch (UareUException e) {
                Log.w(TAG, "convertFmd Error- " + e.getMessage());
                service.sendErrorMessageToClient(incoming_msg.what);
                return;
            }

        } else {
            service.sendErrorMessageToClient(incoming_msg.what);
            return;
        }


        Log.d(TAG, "convertFmd - success");
        Message outgoing_msg = Message.obtain(null, incoming_msg.what, ServiceConstants.RESULT_OK, 0);

        Bundle bundle1 = new Bundle();
        bundle1.putByteArray("FMD_DATA_1", data.getData());
        outgoing_msg.setData(bundle1);
        service.sendMessageToClient(outgoing_msg);

    }

    /**
     * Logs each minutia of a view by reading six-byte records that start at offset 4: record i
     * holds X in bytes 6i+4 and 6i+5, Y in 6i+6 and 6i+7, then direction and quality, so for i = 2
     * that is bytes 16 to 21. The type is the top two bits of the X word and X is its low 14 bits;
     * Y is masked with 0x3FF.
     */
    private void printView(Fmd.Fmv m_fmv)
    {
        int count = 1;
        int minutiaeCount = m_fmv.getMinutiaCnt();

        byte[] fmr;
        fmr = m_fmv.getData();

        byte[] extData = m_fmv.getExtBlockData();
        if (extData != null) Log.d(TAG, " extended data len " + extData.length);
        int i;
        for (i=0; i<minutiaeCount; i++, count++) {
            int xpos = (fmr[(i*6)+4] << 8) + fmr[(i*6)+5];
            int ypos = (fmr[(i*6)+6] << 8) + fmr[(i*6)+7];
            byte mType = (byte) ((xpos & 0xC000) >> 14);
            Log.d(TAG, "Sample  " + i + " Type " + mType + " X => " + (xpos & 0x3FFF) + " Y => " + (ypos & 0x3FF) + " Direction " + fmr[(i * 6) + 8] + " Quality " + fmr[(i * 6) + 9]);
        }

    }

    /**
     * Debug dump of the template header fields, the first view and the full byte stream; it reads
     * views[0], so the template needs at least one view.
     */
    private void printFmd(Fmd data) {

        Log.d(TAG, "==============================\n");
        Log.d(TAG, "Fmd format = " + data.getFormat());
        Log.d(TAG, "Fmd captureEquipCompliance = " + data.getCaptureEquipmentCompliance());
        Log.d(TAG, "Fmd getCaptureEquipmentId  = " + data.getCaptureEquipmentId());
        Log.d(TAG, "Fmd Height = " + data.getHeight() + " width " + data.getWidth());
        Log.d(TAG, "Fmd Resolution = " + data.getResolution());
        Log.d(TAG, "Fmd View Count = " + data.getViewCnt());
        Fmd.Fmv[] views = data.getViews();

        Log.d(TAG, "View getMinutiaCnt = " + views[0].getMinutiaCnt());
        Log.d(TAG, "View getQuality  = " + views[0].getQuality());
        Log.d(TAG, "View getFingerPosition  = " + views[0].getFingerPosition());
        Log.d(TAG, "View getImpressionType  = " + views[0].getImpressionType());

        Log.d(TAG, "Byte stream " + Utils.dumpBytes(data.getData()));
        Log.d(TAG, "==============================\n");

    }



    /***********************************************************************************************
     * compare FMD
     **********************************************************************************************/

    public void compareFmd(Message incoming_msg) {

        // Matches two client templates: both byte arrays are required, both are imported in the
        // FP_FORMAT format, and view 0 of each is compared. The score is sent under FP_SCORE with
        // the incoming what, and the confidence text from Utils.getMatchConfidance is only logged.
        // Every failure replies through service.sendErrorMessageToClient.
        Bundle bundle = incoming_msg.getData();

        if (bundle == null) {
            service.sendErrorMessageToClient(incoming_msg.what);
            return;
        }

        byte[] data_1 ;
        byte[] data_2 ;
        Fmd fmd_1 ;
        Fmd fmd_2 ;
        Importer importer;


        Fmd.Format fmd_format = getFmdFormatFromBundle(bundle);

        data_1 = bundle.getByteArray("FMD_DATA_1");
        data_2 = bundle.getByteArray("FMD_DATA_2");

        if (data_1 == null || data_2 == null) {

            service.sendErrorMessageToClient(incoming_msg.what);
            return;
        }

        // both templates must have at least the minimum FMD length
        if (data_1.length < 22
                || data_2.length < 22) {

            service.sendErrorMessageToClient(incoming_msg.what);
            return;
        }


        importer = UareUGlobal.GetImporter();

        try {
            // import the fmd
            Log.d(TAG, "FMD format is " + fmd_format);

            // The input and output formats are the same, so the import reads the data without
            // converting between ANSI and ISO.
            fmd_1 = importer.ImportFmd(data_1, fmd_format, fmd_format);
            Log.d(TAG, "Imported FMD-1 successfully");

            fmd_2 = importer.ImportFmd(data_2, fmd_format, fmd_format);
            Log.d(TAG, "Imported card finger FMD successfully.");

        } catch (UareUException e) {
            Log.w(TAG, "compareFmd ImportFmd exception - " + e.getMessage());
            service.sendErrorMessageToClient(incoming_msg.what);
            return;
        }

        //compare the two
        Engine engine = UareUGlobal.GetEngine();

        // Returned int is a score between 0 – 0x7FFFFFFF.
        int score;
        if (fmd_1 != null && fmd_2 != null) {

            try {
                score = engine.Compare(fmd_1, 0, fmd_2, 0);

            } catch (UareUException e) {
                Log.w(TAG, "compareFmd - engine.Compare exception " + e.getMessage());
                e.printStackTrace();
                service.sendErrorMessageToClient(incoming_msg.what);
                return;
            }

            String hint = Utils.getMatchConfidance(score);
            Log.d(TAG, hint);

            Message outgoing_msg = Message.obtain(null, incoming_msg.what, ServiceConstants.RESULT_OK, 0);

            Bundle bundle1 = new Bundle();
            // Stored as a float, so clients must read FP_SCORE with getFloat.
            bundle1.putFloat("FP_SCORE", score);
            outgoing_msg.setData(bundle1);
            service.sendMessageToClient(outgoing_msg);

        } else {
            service.sendErrorMessageToClient(incoming_msg.what);
        }
    }

    /**
     * Falls back to ANSI_378_2004 for a missing or unrecognized FP_FORMAT; matching is exact and
     * case-sensitive, so iso_19794_2_2005 also yields ANSI.
     */
    Fmd.Format getFmdFormatFromBundle(Bundle bundle) {

        String format_str = bundle.getString("FP_FORMAT");
        Fmd.Format fmd_format = Fmd.Format.ANSI_378_2004;
        if ("ANSI_378_2004".equals(format_str)) {
            fmd_format = Fmd.Format.ANSI_378_2004;
        } else if ("ISO_19794_2_2005".equals(format_str)) {
            fmd_format = Fmd.Format.ISO_19794_2_2005;
        }
        return fmd_format;
    }

}
