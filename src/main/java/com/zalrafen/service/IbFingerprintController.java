/*
 * Drives a USB or parallel-port fingerprint scanner through the IBScan library for the
 * CredenceService, and reports progress and results to the bound client as Android Messages.
 * open() or execute() arms a timeout and starts a worker thread that polls for the scanner. Once
 * found, control moves to the handler's thread, which starts a session and calls openDeviceAsync.
 * scanDeviceOpenComplete then either replies OK or starts a capture. Capture events arrive on
 * ib_device_listener, which streams preview bitmaps and finally sends the full image, optional
 * files, NFIQ score and raw bytes. Shared flags such as deviceOpened, isOpenDeviceInprogress,
 * sessionStarted and stopThread tie these callbacks together and decide what each new request
 * does.
 */
package com.zalrafen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalrafen.zendesk.BugReportManager;
import com.integratedbiometrics.ibscanultimate.IBScan;
import com.integratedbiometrics.ibscanultimate.IBScanDevice;
import com.integratedbiometrics.ibscanultimate.IBScanDeviceListener;
import com.integratedbiometrics.ibscanultimate.IBScanException;
import com.integratedbiometrics.ibscanultimate.IBScanListener;
import com.zalrimex.ServiceConstants;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is for controlling the fingerprint device.
 *
 */
public class IbFingerprintController implements CredenceService.ServiceController
{
    /* Delay between retry re-attempts. */
    private static final int RETRY_DELAY = 1000;

    /* Max number of retries to close device on error. */
    private static final int CLOSE_RETRY_COUNT_LIMIT = 3;

    /**
     * Counts close attempts in doCloseDevice; once it reaches CLOSE_RETRY_COUNT_LIMIT, no retry
     * thread is started and a CLOSE_FINGERPRINT failure is sent instead. Only close() resets it to
     * zero, so closes reached by other paths continue counting from its last value.
     */
    private int closeRetryCount = 0;
    /**
     * Reason passed to close(); doCloseDevice sends it back as arg2 of the CLOSE_FINGERPRINT OK
     * message.
     */
    private int closeReason = 0;

    /**
     * Suffixes and base name combine into the fixed output names fingerprint.png,
     * fingerprint_finger1.png, fingerprint_finger2.png and fingerprint.wsq in external storage, so
     * each capture overwrites the previous files.
     */
    private static final String FINGERPRINT_FINGER1 = "_finger1";
    private static final String FINGERPRINT_FINGER2 = "_finger2";
    private static final String FINGERPRINT_FILENAME_BASE = "fingerprint";
    private static final String FINGERPRINT_FILENAME_SUFFIX = ".png";
    private static final String FINGERPRINT_WSQ_FILENAME_SUFFIX = ".wsq";
    /**
     * WSQ compression bitrate passed to wsqEncodeToFile in createWSQImage.
     */
    private static final double DEFAULT_WSQ_BITRATE0 = 0.75;

    /* Default RESOLUTION_500 fingerprint sensor DPI. */
    private static final int SENSOR_DPI = 500;
    /* IBScan VID and PID numbers. */
    private static final int VENDOR_ID = 4415;
    /**
     * Only PRODUCT_ID has a name; isPeripheralAvailable checks it alongside other literal product
     * IDs under the same vendor ID.
     */
    private static final int PRODUCT_ID = 4128;

    // True while a scanner session is started, false otherwise.
    private boolean sessionStarted;
    /**
     * Set by execute(); when true the result message also carries the raw image buffer, split over
     * two messages for mid-sized buffers.
     */
    private boolean returnRawImage;
    /**
     * Set by execute(); when true the result is also written as PNG and WSQ files and their paths
     * are added to the bundle.
     */
    private boolean saveToDisk;
    /**
     * Command code used as Message.what for replies. open() sets it to OPEN_FINGERPRINT and
     * execute() to its caller's value. Listener callbacks that run later read it to decide what to
     * do after an open completes.
     */
    private int messageToWhat;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs this controller.
     * Every Runnable posted here runs on that thread, including check retries started from the
     * worker thread.
     */
    private Handler handler = new Handler();

    /**
     * True from beginCaptureImage until a result is delivered, a cancel, or a close that cancels
     * an active capture. onCancel uses it to decide whether to send "Capture Stopped".
     */
    private boolean capturing = false;

    /* Reference holder which is used to control IBScan API functions. */
    private IBScan ibScan;

    /* Reference to IBScanDevice, used for connecting with device. */
    private IBScanDevice ibDevice;

    /* Index of IBScanDevice. */
    private int ibDeviceIndex = 0;

    /**
     * Log tag shared by all log calls, using the fully qualified class name.
     */
    private static final String TAG = IbFingerprintController.class.getName();

    /**
     * Static, so it is shared across instances. It is reset to 1 before each open attempt and used
     * only in log output to number polling rounds.
     */
    private static int retry_count = 1;

    // Reference to 'this' Credence service.
    private CredenceService service;

    // Thread that checks for the device before starting a session
    private Thread openScannerThread;

    // Dimension of preview bitmap.
    private int previewWidth = 320;
    /**
     * Bounding box for preview bitmaps; deviceImagePreviewAvailable shrinks it on one side to keep
     * the image's aspect ratio.
     */
    private int previewHeight = 240;

    // Dimension of scaled result bitmap.
    private int scaledWidth = 600;
    /**
     * Bounding box used when scaling the final result image.
     */
    private int scaledHeight = 480;

    /**
     * Capture type chosen by execute(). It is reset to TYPE_NONE after each result, so
     * doStartCapturing ignores a capture request until execute() sets a type again.
     */
    private IBScanDevice.ImageType imageType;

    //flag to indicate that the new IBScan device doing the image
    //split, if it's true, will do the split image.
    private boolean splitImage = false;

    // When set, stopping a capture also closes the device.
    private boolean cleaningUp = false;

    /* True once the fingerprint device has been opened. */
    private boolean deviceOpened = false;
    /**
     * True between startApiTimeout and stopApiTimeout; exposed through isOpening().
     */
    private boolean isOpening = false;
    /**
     * Set only after openDeviceAsync returns without throwing, and cleared by open completion,
     * timeout or close. While true, open() and execute() answer "device is opening" instead of
     * starting a second open.
     */
    private boolean isOpenDeviceInprogress = false;

    /**
     * Volatile because it is written on the handler thread, the timeout path and the worker
     * thread, and read on all of them. Setting it stops polling and makes a late open completion
     * close the device.
     */
    private volatile boolean stopThread = false;

    /* Receiver for USB attach and detach events. */
    private DeviceAttachedReceiver usbReceiver;
    /**
     * Set when a scanner with USB permission is found; cleared whenever an open fails or the
     * device closes. DeviceAttachedReceiver only reads it for logging.
     */
    private boolean isUSBbusInitialized = false;
    private boolean isFirstPermissions = false;
    /**
     * Becomes true after the first scanner is seen in isDeviceAvailable. On non-Tab devices a
     * permission prompt is requested only from the second missing-permission check onward.
     */
    private boolean permissions_first_time = false;

    /**
     * Timer that limits how long an open may take; its onConnectionTimeout resets the opening
     * flags and reports failure.
     */
    private OpenTimeoutController apiTimeoutController = new OpenTimeoutController();

    /* Constructor. */
    IbFingerprintController(CredenceService service)
    {
        // Kept to reach the power controller, system services, resources and the client messaging
        // channel.
        this.service = service;

        // Listens for a custom attach action plus the platform USB attach and detach actions. The
        // receiver only logs what it gets.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalrafen.usbeventreceiver.ACTION_USB_DEVICE_ATTACHED");
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("accessory");
        filter.addAction("device");
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);

        usbReceiver = new DeviceAttachedReceiver();
        // Registered here and unregistered only in onDestroy, so the controller must be destroyed
        // to release the receiver.
        service.registerReceiver(usbReceiver, filter);
    }

    /**
     * Wraps the inherited timer so that starting and stopping it also keeps isOpening in step;
     * waitForConnection and disableTimer come from TimeoutController.
     */
    private class OpenTimeoutController extends TimeoutController
    {
        void StartTimer()
        {
            isOpening = true;
            waitForConnection();
        }

        void StopTimer()
        {
            isOpening = false;
            disableTimer();
        }

        /**
         * Runs when an open does not finish in time. It stops polling, clears the opening flags,
         * drops the worker thread, marks the fingerprint power mode as timed out and tells the
         * client the open failed. A bug report is then submitted, and any error it raises is only
         * printed.
         */
        @Override
        public void onConnectionTimeout ()
        {
            Log.d (TAG, "onConnectionTimeout");
            // If openDeviceAsync later completes, scanDeviceOpenComplete sees this flag and closes
            // the device instead of reporting success.
            stopThread = true;
            isOpening = false;
            isOpenDeviceInprogress = false;
            // Interrupting the thread does not cancel retries already posted to the handler; those
            // stop because run_check_device checks stopThread first.
            if(openScannerThread != null) {
                openScannerThread.interrupt();
                openScannerThread = null;
            }
            service.getPowerController().updateMode(PowerController.PowerMode.FINGERPRINT, false, ServiceConstants.TIMED_OUT, false);
            sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_FAIL);
            try{
                BugReportManager.getInstance().submitTicket("IbFingerprintController Open API", "30 second peripheral timeout");
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Every branch here only logs: it tells apart IBScan devices from others, and attach actions
     * from detach actions. No controller state is changed.
     */
    private class DeviceAttachedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "DeviceAttachedReceiver");
            // The extra is null for accessory intents and for the custom actions if they carry no
            // device; such intents fall through to the invalid-device log.
            UsbDevice attached_device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            boolean found = (attached_device != null && IBScan.isScanDevice(attached_device));

            if (found) {
                String str = String.format(
                        "DeviceAttachedReceiver::IbFingerprintController - Valid device found: %s, Action: %s, Device VID: %s, Device PID: %s",
                        found, action, attached_device.getVendorId(), attached_device.getProductId());
                Log.d(TAG, str);
                if (action.equals("com.zalrafen.usbeventreceiver.ACTION_USB_DEVICE_ATTACHED")) {
                    Log.d(TAG, "DeviceAttachedReceiver::IbFingerprintController -  Attached Valid Device");

                    if (!isUSBbusInitialized) {
                        Log.d(TAG, "DeviceAttachedReceiver::IbFingerprintController - USBbus not initialized yet...");
                    } else {
                        Log.d(TAG, "DeviceAttachedReceiver::IbFingerprintController - Initilization ongoing ignoring device: "
                                + attached_device.getDeviceName());
                    }
                } else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED) ||
                        intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    Log.d(TAG, "DeviceAttachedReceiver::IbFingerprintController - Valid Device Detached....");
                } else
                    Log.d(TAG, "DeviceAttachedReceiver::IbFingerprintController - ignoring invalid Action:" + action);
            } else
                Log.d(TAG, "DeviceAttachedReceiver::IbFingerprintController - ignoring invalid device");
        }
    }

    /* Open device and IBScan session. */
    @Override public void open()
    {
        Log.d(TAG, "open");
        // Stops the power controller's timer so the scanner is not switched off while this request
        // is being handled.
        service.powerController.disableTimer();
        messageToWhat = ServiceConstants.OPEN_FINGERPRINT;
        // Three outcomes: already open replies OK at once; open in progress replies with an
        // intermediate status; otherwise a new open is started.
        if (deviceOpened) {
            Log.d(TAG, "IbFingerprintController:open:the device is already open");
            sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_OK);
        }
        else if (isOpenDeviceInprogress) {
            Log.d(TAG, "IbFingerprintController:open:opening device in progress, ignoring new request");
            sendStatusToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, "device is opening");
        } else {

            // A pending close retry thread would close the device again as soon as the new open
            // finishes, so it is interrupted first.
            if (closeScannerThread != null) {
                closeScannerThread.interrupt();
                closeScannerThread = null;
            }

            // Armed before the worker thread starts, so a scanner that never shows up still ends
            // in onConnectionTimeout.
            startApiTimeout ();

            /* Get new reference of IBScan instance. */
            ibScan = IBScan.getInstance(service);
            // The listener must be set before the async open, because scanDeviceOpenComplete on it
            // carries the opened device.
            ibScan.setContext(service);
            ibScan.setScanListener(ib_scan_listener);

            retry_count = 1;
            // Cleared so that run_check_device, which exits at once when this is true, can run
            // after a previous close or timeout.
            stopThread = false;
            
            // The first availability check runs on this new thread; retries are posted to the
            // handler and run on its thread.
            openScannerThread = new Thread(run_check_device);
            openScannerThread.start();
        }
    }

    /**
     * Thread started by doCloseDevice to retry a close that left the device open; open() and
     * execute() interrupt it before a new open.
     */
    private Thread closeScannerThread;

    /* Close device and IBScan session. */
    @Override public void close(boolean forceSendCloseMessage, int reason)
    {
        Log.d(TAG, "close invoked with forceSendCloseMessage = " + forceSendCloseMessage);
        // Starts a fresh retry budget: doCloseDevice increments this before each attempt.
        closeRetryCount = 0;
        closeReason = reason;
        // Both references null means nothing was opened or it is already closed, so only the
        // optional confirmation is sent.
        if (ibDevice == null && ibScan == null) {
            if(forceSendCloseMessage){
                Log.d(TAG, "Fingerprint scanner closed but sending message");
                sendStatusMesageToClient(ServiceConstants.CLOSE_FINGERPRINT, ServiceConstants.RESULT_OK, reason);
            }
            else{
                Log.d(TAG, "Fingerprint scanner closed not sending message");
            }
        } else {
            Log.d(TAG, "Fingerprint scanner open closing now... sending message");
            // The timer is stopped so that a close does not also produce a timeout failure.
            stopApiTimeout ();
            if (ibDevice == null) {
                // Still opening: stop looking for the scanner; an open under way is closed when it completes.
                stopThread = true;
                // Drops queued check retries, session start, initialisation and capture runnables
                // so none of them runs after the close.
                handler.removeCallbacksAndMessages(null);
                sessionStarted = false;
                isOpenDeviceInprogress = false;
                if (forceSendCloseMessage) {
                    sendStatusMesageToClient(ServiceConstants.CLOSE_FINGERPRINT, ServiceConstants.RESULT_OK, reason);
                }
            }
            // With ibDevice null this only logs; with a device it cancels any capture, closes it
            // and sends CLOSE_FINGERPRINT with closeReason.
            doCloseDevice();
        }
    }

    /* Stops an ongoing capture without closing the device. */
    @Override public void onCancel()
    {
        Log.d(TAG, "onCancel");

        // Without an opened device there is nothing to cancel, and no reply is sent to the client.
        if(deviceOpened) { // only do things if device was successfully opened.
            Log.d(TAG, "Fingerprint scanner is opened so proceding to canceling");
            // Clears queued work such as a pending capture start so it cannot restart after the
            // stop.
            handler.removeCallbacksAndMessages(null);

            if (ibDevice != null) {
                Log.d(TAG, "onCancel invoking stop capture only- ");
                // Keeping cleaningUp false makes doStopCapturing only cancel the capture and leave
                // the device open for the next execute().
                cleaningUp = false;
                handler.post(run_stop_capturing);

                // The client is told about the stop only if a capture had actually begun.
                if(capturing) {
                    sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE, "Capture Stopped");
                    capturing = false;
                }
            }
        } else {
            Log.d(TAG, "Fingerprint scanner has not opened yet to cancel, so not canceling");
        }
    }

    /* Called by CredenceService when the plugin is bound. */
    @Override public void onBind()
    {
        Log.d(TAG, "onBind");
    }

    /* Called by CredenceService when the plugin is unbound. */
    @Override public void onUnbind()
    {
        Log.d(TAG, "onUnBind");
        // Pending runnables are dropped before closing so none of them touches the device after it
        // is released.
        handler.removeCallbacksAndMessages(null);
        Log.d(TAG, "onUnbind invoking stop capture and close device- ");
        stopApiTimeout();
        // Unlike close(), this path does not reset closeRetryCount or closeReason, so the CLOSE
        // message carries the last reason stored.
        doCloseDevice();
    }

    @Override public void onDestroy()
    {
        Log.d(TAG, "onDestroy");

        // The IBScan context is detached so the library no longer holds the service.
        if (ibScan != null) {
            Log.v(TAG, "ibScan is not null");
            ibScan.setContext(null);
            ibScan = null;
        }

        if (usbReceiver != null)
        {
            // Unregistering an already removed receiver throws; the error is logged and the
            // reference cleared anyway.
            try {
                service.unregisterReceiver(usbReceiver);
            } catch (Exception ex) {
                Log.e(TAG, "unregisterReceiver - " + ex.getMessage(), ex);
            }

            usbReceiver = null;
        }
    }

    @Override
    public boolean isOpening()
    {
        return isOpening;
    }

    /**
     * This starts the Api timeout timer.
     */
    @Override
    public void startApiTimeout ()
    {
        Log.d (TAG, "startApiTimeout");
        apiTimeoutController.StartTimer();
    }

    /**
     * This stops the Api timeout timer.
     */
    @Override
    public void stopApiTimeout ()
    {
        Log.d (TAG, "stopApiTimeout");
        apiTimeoutController.StopTimer();
    }


    /* Entry point for capture call. */
    public void execute(String type, boolean saveToDisk, boolean returnRawImage, int messageToWhat)
    {
        // execute() both selects the capture type and, when needed, opens the device first; the
        // capture then starts from scanDeviceOpenComplete.
        Log.d(TAG, "execute - " + type);
        // Stops the power controller's timer for the length of this request, as open() does.
        service.powerController.disableTimer();
        splitImage = false;
        // An empty-hint intermediate status lets the client know the request was received before
        // any device work.
        sendStatusToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, "");

        // String types map to IBScan image types: TWO_FINGERS and TWO_FINGERS_SPLIT both capture
        // two flat fingers, with the split variant also returning per-finger segments. Any other
        // value, including null, gives a single flat finger.
        if("TWO_FINGERS".equals(type)) {
            imageType = IBScanDevice.ImageType.FLAT_TWO_FINGERS;
        } else if("TWO_FINGERS_SPLIT".equals(type)) {
            imageType = IBScanDevice.ImageType.FLAT_TWO_FINGERS;
            splitImage = true;
        } else if("ROLL_SINGLE_FINGER".equals(type)) {
            imageType = IBScanDevice.ImageType.ROLL_SINGLE_FINGER;
        } else {
            imageType = IBScanDevice.ImageType.FLAT_SINGLE_FINGER;
        }

        // Stored before the state checks, so an open already in progress will later act on the
        // newest request's settings and message code.
        this.saveToDisk = saveToDisk;
        this.messageToWhat = messageToWhat;
        this.returnRawImage = returnRawImage;

        if(deviceOpened) { // only do things if device was successfully opened.
            sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE, "Starting Capture");
            handler.post(run_start_capturing);
            return;
        }
        else if (isOpenDeviceInprogress) {
            Log.d(TAG, "IbFingerprintController:execute:opening device in progress, ignoring new request");
            sendStatusToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, "device is opening");
        }
        else {
            // A synchronous grab cannot wait for an open, so it fails at once when the device is
            // not open.
            if (messageToWhat == ServiceConstants.GRAB_FINGERPRINT_SYNC){
                Log.d(TAG, "IbFingerprintController:execute:GRAB_FINGERPRINT_SYNC: device is not open");
                sendStatusToClient(messageToWhat, ServiceConstants.RESULT_FAIL, "device is not open");
            } else {

                // Same open sequence as open(). Because messageToWhat is not OPEN_FINGERPRINT
                // here, scanDeviceOpenComplete goes on to start a capture only when it equals
                // GRAB_FINGERPRINT.
                if (closeScannerThread != null) {
                    closeScannerThread.interrupt();
                    closeScannerThread = null;
                }

                startApiTimeout();

                /* Get new reference of IBScan instance. */
                ibScan = IBScan.getInstance(service);
                ibScan.setContext(service);
                ibScan.setScanListener(ib_scan_listener);

                retry_count = 1;
                stopThread = false;

                openScannerThread = new Thread(run_check_device);
                openScannerThread.start();
            }
        }
    }

    /**
     * Runs first on the worker thread and then on the handler thread for retries. It returns true
     * when a USB scanner with permission, or the parallel sensor, is present.
     */
    private boolean isDeviceAvailable()
    {
        Log.d(TAG, "isDeviceAvailable::Looking for IB fingerprint device");

        // getDeviceList maps device names to UsbDevice objects; only the values are scanned.
        UsbManager manager = (UsbManager)service.getSystemService(Context.USB_SERVICE);
        UsbDevice device;
        HashMap<String, UsbDevice> usbDeviceList = manager.getDeviceList();
        Iterator<UsbDevice> usbIterator = usbDeviceList.values().iterator();

        boolean found = false;
        Log.d(TAG, "isDeviceAvailable::USB hashmap has " + usbDeviceList.size() + " devices on it");
        // try to find the fingerprint device
        while (usbIterator.hasNext())
        {
            device = usbIterator.next();
            found = IBScan.isScanDevice(device);
            if (found) {
                Log.d(TAG, "isDeviceAvailable::IB Device Found");
                // Only the first IBScan device in iteration order is considered, because the loop
                // breaks after it whether or not it has permission.
                if(manager.hasPermission(device))
                {
                    Log.d(TAG, "isDeviceAvailable::Fingerprint Scanner does have permissions.");
                    isUSBbusInitialized = true;
                }
                else
                {
                    // Missing permission ends this open attempt: stopThread stops polling and the
                    // client gets RESULT_FAIL at once. It is not a retry case.
                    Log.d(TAG, "isDeviceAvailable::Fingerprint Scanner does not have permissions. Stopping opening of Scanner.");
                    found = false;
                    stopThread = true;
                    sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_FAIL);
                    stopApiTimeout();
                    // First missing permission on a non-Tab device asks for nothing; a later open
                    // asks. Tab-family devices ask on the first attempt too.
                    if(permissions_first_time)
                    {
                        Log.d(TAG, "isDeviceAvailable::Fingerprint Scanner already has had its initial permissions prompt now requesting it");
                        ibScan.requestPermission(device.getDeviceId());
                    }
                    else if (service.isCredenceTabFamily)
                    {
                        Log.d(TAG, "isDeviceAvailable::Fingerprint Scanner - Credence Tab needs a permissions prompt even on first attempt to open, requesting it");
                        ibScan.requestPermission(device.getDeviceId());
                    }
                }
                // Set for the first scanner seen in either permission case, so the next
                // missing-permission check will request a prompt.
                permissions_first_time = true;
                break;
            }
        }

        // Also reached after a permission failure. If the parallel sensor is then found, true is
        // returned, but stopThread is already set, so run_check_device will not start a session.
        if (!found) {
            Log.d(TAG, "isDeviceAvailable::no device found on USB, checking parallel");
            found = isParallelFingerprintSensor();
        }

        return found;
    }

    /**
     * Asks IBScan for its device list and returns true if any description matches both the
     * interface type and product name from the two-sensor resources, ignoring case. Library errors
     * count as no sensor.
     */
    public boolean isParallelFingerprintSensor() {
        Log.d(TAG, "isParallelFingerprintSensor");
        boolean devicePresent = false;

        /*
         * Get a reference to parallel device.
         */
        try {
            // Called directly from isPeripheralAvailable, so the IBScan instance may need to be
            // created here with the shared listener.
            if (ibScan == null) {
                /* Get new reference of IBScan instance. */
                ibScan = IBScan.getInstance(service);
                ibScan.setContext(service);
                ibScan.setScanListener(ib_scan_listener);
            }

            if (ibScan != null) {
                /*
                 * Get available devices count.
                 * */
                int deviceCount = ibScan.getDeviceCount();
                /*
                 * Get description of each device from array.
                 * */
                IBScan.DeviceDesc devDesc;
                String productType = "";
                String productName = "";
                // The loop exits on the iteration after a match, so devicePresent is never reset
                // once set.
                for (int i = 0; i < deviceCount; i++) {
                    /* Leave method if device is found.
                     * */
                    if (devicePresent) {
                        break;
                    }
                    /*
                     * Instance of DeviceDesc is a reference which is holds
                     * basic information about scan device.
                     * */
                    devDesc = ibScan.getDeviceDescription(i);
                    productType = devDesc.interfaceType;
                    productName = devDesc.productName;
                    Log.d(TAG, "IBScan.DeviceDesc - " + i + " : productName: " + productName + " productType: " + productType);
                    if(service.getResources().getString(R.string.credence_two_fingerprint_sensor_type).equalsIgnoreCase(productType) &&
                            service.getResources().getString(R.string.credence_two_fingerprint_sensor_name).equalsIgnoreCase(productName)) {
                        devicePresent = true;
                        Log.d(TAG, "isParallelFingerprintSensor: sensor found");
                    }
                }
            } else {
                Log.e(TAG, "isParallelFingerprintSensor - ibScan was null. could not check device availability");
            }
        } catch (IBScanException exception) {
            Log.e(TAG, "isParallelFingerprintSensor - IBScanException" + exception.getType().toString());
            devicePresent = false;
        }

        return devicePresent;
    }

    @Override
    public boolean isPeripheralAvailable() {
        // The checks run in order and stop at the first true one. Each USB check uses the same
        // vendor ID with a different product ID; the parallel sensor is checked last through
        // IBScan.
        return Utils.checkUsbDevice(service, VENDOR_ID, 0x1100) ||
                Utils.checkUsbDevice(service, VENDOR_ID, 0x1004) ||
                Utils.checkUsbDevice(service, VENDOR_ID, 0x1005) ||
                Utils.checkUsbDevice(service, VENDOR_ID, 0x1010) ||
                Utils.checkUsbDevice(service, VENDOR_ID, PRODUCT_ID) ||
                Utils.checkUsbDevice(service, VENDOR_ID, 0x1300) ||
                Utils.checkUsbDevice(service, VENDOR_ID, 0x1200) ||
                isParallelFingerprintSensor();
    }

    /**
     * Listener for IBScan events such as attach, detach and open completion.
     * */
    private IBScanListener ib_scan_listener = new IBScanListener()
    {
        // Logs the attach and whether IBScan holds permission; it does not request permission or
        // open anything itself.
        @Override public void scanDeviceAttached(int deviceId)
        {
            Log.d(TAG, "scanDeviceAttached - deviceId: " + deviceId);
            if (ibScan == null) {
                Log.d(TAG, "scanDeviceAttached - ibScan == null");
                return;
            }

            boolean hasPermission = ibScan.hasPermission(deviceId);
            Log.d(TAG, "scanDeviceAttached - ibScan.hasPermission(" + deviceId + ") : " + hasPermission);
            if (!hasPermission) {
                Log.d(TAG, "scanDeviceAttached - ibScan.requestPermission(device_id)");
                // isFirstPermissions is only cleared here, so this branch only logs.
                if (isFirstPermissions) {
                    Log.d(TAG, "scanDeviceAttached - First Permissions system is requesting permissions");
                    isFirstPermissions = false;
                } else {
                    Log.d(TAG, "scanDeviceAttached - Not first Permissions reqestionPermission");
                }
            }
        }

        @Override public void scanDeviceCountChanged(int deviceCount)
        {
            Log.d(TAG, "scanDeviceCountChanged - count: " + deviceCount);
            // Only logs; the worker thread or handler retry is what moves the open forward.
            if (ibDevice == null && deviceCount > 0) {
                Log.d(TAG, "scanDeviceCountChanged - Letting Open Thread to complete");
            }
        }

        @Override public void scanDeviceDetached(int deviceId)
        {
            Log.d(TAG, "scanDeviceDetached - device_id: " + deviceId);
            // An open device is closed at once when detached; the timeout is stopped first so a
            // detach does not also report a timeout.
            if (ibDevice != null) {
                stopApiTimeout();
                doCloseDevice();
            }
            // Pending retries and capture runnables are dropped whether or not a device was open.
            handler.removeCallbacksAndMessages(null);
        }

        @Override public void scanDeviceInitProgress(int deviceIndex, int progressValue)
        {
            Log.v(TAG, "scanDeviceInitProgress - progress: " + progressValue);
            // Forwards library initialisation progress as an intermediate status, for example
            // "init 40%" for a progress value of 40.
            sendStatusToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, "init " + progressValue + "%");
        }

        @Override public void scanDeviceOpenComplete(int deviceIndex, IBScanDevice device,
                                                     IBScanException exception)
        {
            Log.d(TAG, "scanDeviceOpenComplete");
            // The open has finished either way, so the timer is stopped before branching on
            // success.
            stopApiTimeout();
            if (device != null) {
                Log.d(TAG, "scanDeviceOpenComplete - Device " + deviceIndex + " is now initialized");
                // Storing the device and setting deviceOpened lets later open() and execute()
                // calls skip straight to replying or capturing.
                isOpenDeviceInprogress = false;
                ibDeviceIndex = deviceIndex;
                ibDevice = device;
                deviceOpened = true;

                // Three outcomes after success: stopThread set means a close or timeout happened
                // while opening, so the device is closed; a GRAB request starts capturing; an OPEN
                // request replies OK.
                if (stopThread) {
                    // Closed, or timed out, while it was opening.
                    handler.post(run_close_device);
                } else if (messageToWhat == ServiceConstants.GRAB_FINGERPRINT) {
                    sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE, "Starting Capture");
                    handler.post(run_start_capturing);
                } else if (messageToWhat == ServiceConstants.OPEN_FINGERPRINT) {
                    sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_OK);
                }
            } else {
                // The library may report failure without an exception, which is logged as
                // "(unknown)".
                String error = (exception == null) ? "(unknown)" : exception.getType().toString();
                Log.d(TAG, "scanDeviceOpenComplete - Device " + deviceIndex + " could not be initialized with error " + error);
                sendStatusToClient(messageToWhat, ServiceConstants.RESULT_FAIL, "open failed - " + error);
                isOpenDeviceInprogress = false;
                sessionStarted = false;
                // Posted through the handler so the cleanup runs on the handler thread; with
                // ibDevice still null it only logs.
                handler.post(run_close_device);
            }
        }

        // Only logs the permission result; a granted permission takes effect on the next
        // availability check or open.
        @Override public void scanDevicePermissionGranted(int deviceId, boolean granted)
        {
            if (granted) {
                Log.d(TAG, "scanDevicePermissionGranted - Permission granted to device " + deviceId + " letting open thread to complete");
            } else {
                Log.d(TAG, "scanDevicePermissionGranted - Permission denied to device " + deviceId + " Retrying again");
            }
        }
    };

    private Runnable run_initialize_device = new Runnable() {
        @Override public void run()
        {
            // Removes any other queued copy so a double post initialises only once.
            handler.removeCallbacks(run_initialize_device);
            doInitializeDevice();
        }
    };

    /* Runnable keeps checking if device is connected before precéding. */
    private Runnable run_check_device = new Runnable()
    {
        // Polls for the scanner once per RETRY_DELAY milliseconds until found or stopThread is
        // set. The open timeout is what ends an endless search.
        @Override public void run()
        {
            Log.d(TAG, "run_check_device: checking for device on bus before preceding - " + retry_count);
            if(!stopThread ) {
                if (isDeviceAvailable()) {
                    // Checked again because isDeviceAvailable can set stopThread on a permission
                    // failure, or a close can arrive during the check.
                    if( !stopThread){
                        Log.d(TAG, "Fingerprint USB found. Preceding to Start Session...");
                        sendStatusToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, "Device initialized...");
                        // Session work is handed to the handler thread so device setup runs there
                        // and not on the worker thread.
                        handler.post(run_start_session);
                    }
                    else {
                        Log.d(TAG, "run_check_device: stop() was called, not calling start_session");
                    }
                }
                else{
                    Log.d(TAG, "Fingerprint USB not found. Trying again...");
                    retry_count++;
                    // Retries are posted to the handler, so from the second round on the check
                    // runs on the handler's thread and not on openScannerThread.
                    handler.postDelayed(run_check_device, RETRY_DELAY);
                }
            }
            else {
                Log.d(TAG, "run_check_device: stop() was called");
            }
        }
    };

    private Runnable run_start_session = new Runnable()
    {
        @Override
        public void run()
        {
            doStartSession();
        }
    };

    private Runnable run_start_capturing = new Runnable()
    {
        @Override
        public void run()
        {
            doStartCapturing();
        }
    };

    private Runnable run_stop_capturing = new Runnable()
    {
        @Override
        public void run()
        {
            doStopCapturing();
        }
    };

    private Runnable run_close_device = new Runnable()
    {
        @Override
        public void run()
        {
            // Stopping the timer first keeps a close from also reporting an open timeout; this
            // Runnable also runs directly on closeScannerThread for close retries.
            stopApiTimeout();
            doCloseDevice();
        }
    };

    /**
     * Starts the open-or-reply step once the scanner is known to be present; sessionStarted keeps
     * a second call from starting another initialisation.
     */
    private void doStartSession()
    {
        Log.d(TAG, "doStartSession");
        /* Don't start a session while cleanup is in progress. */
        if(cleaningUp){
            stopApiTimeout();
            Log.d(TAG, "doStartSession - cleanup in progress so don't start new fingerprint capture session");
            sendStatusToClient(messageToWhat, ServiceConstants.RESULT_FAIL,
                    "cleanup in progress");
            return;
        }

        /* Ignore if a session is already ongoing. */
        if (sessionStarted)
        {
            // A second start while a session is running sends nothing back to the client.
            Log.d(TAG, "doStartSession - open reader session ongoing");
        }
        else {
            // Set before the device check so that previews and repeated starts see a running
            // session.
            sessionStarted = true;

            if (deviceOpened) {
                Log.d(TAG, "doStartSession - device is open");

                stopApiTimeout();

                if (messageToWhat == ServiceConstants.GRAB_FINGERPRINT) {
                    sendStatusToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, "Starting Capture");
                    handler.post(run_start_capturing);
                } else if (messageToWhat == ServiceConstants.OPEN_FINGERPRINT) {
                    sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_OK);
                }
            } else {
                Log.d(TAG, "doStartSession - device is not open. Starting doInitializeDevice()");
                // With a zero delay the initialisation runs on the next turn of the handler's
                // looper rather than inside this call.
                postInitializeDevice(0);
            }
        }
    }

    private void postInitializeDevice(int delay)
    {
        Log.d(TAG, "postInitializeDevice - delay: " + delay);

        handler.postDelayed(run_initialize_device, delay);
    }

    /**
     * Finds the device index that matches this hardware model and calls openDeviceAsync on it. The
     * result arrives later in scanDeviceOpenComplete.
     */
    private void doInitializeDevice()
    {
        Log.d(TAG, "doInitializeDevice");

        // A stored device means the open already completed, so there is nothing to do.
        if(ibDevice != null) { // device is already open?
            Log.d(TAG, "doInitializeDevice - ibDevice != null");
            return;
        }

        if(ibScan == null) {
            Log.d(TAG, "doInitializeDevice - ibScan == null");
            return;
        }

        int count = 0;
        try {
            // At this point ibDevice is null, so this call only logs before a fresh IBScan
            // instance is taken.
            doCloseDevice();
            sessionStarted = true;
            ibScan = IBScan.getInstance(service);
            ibScan.setContext(service);
            ibScan.setScanListener(ib_scan_listener);
            // If getDeviceCount throws, count stays 0 and the device-not-found path below is
            // taken.
            count = ibScan.getDeviceCount();
        } catch (IBScanException e) {
            Log.w(TAG, "doInitializeDevice - getDeviceCount exception - " + e.getType().toString());
        }

        // No devices ends this attempt with RESULT_FAIL "Device not found"; the flags are reset
        // and the timer stopped, and no further attempt is scheduled here.
        if (count == 0){
            sendStatusToClient(messageToWhat, ServiceConstants.RESULT_FAIL,
                    "Device not found");
            Log.d(TAG, "doInitializeDevice - postInitializeDevice(RETRY_DELAY)");
            sessionStarted = false;
            isUSBbusInitialized = false;
            stopApiTimeout();
            return;
        }
        else {
            Log.v(TAG, "deviceCount is: " + count);
        }

        DeviceType deviceType = service.getDeviceType();
        // Index 0 is the fallback when no description matches or the device type has no case
        // below.
        ibDeviceIndex = 0;
        String productType = "";
        String productName = "";
        // Every description is compared and there is no break, so when several match the last one
        // wins. For example, with two devices where only index 1 matches, ibDeviceIndex becomes 1.
        for (int i = 0; i < count; i++) {
            IBScan.DeviceDesc devDesc;
            try {
                devDesc = ibScan.getDeviceDescription(i);
                productType = devDesc.interfaceType;
                productName = devDesc.productName;
                Log.d(TAG, "doInitializeDevice - IBScan.DeviceDesc - " + i + " : productName: " + productName + " productType: " + productType);
            } catch (IBScanException e) {
                Log.w(TAG, "doInitializeDevice - getDeviceDesc exception - " + e.getType().toString());
            }

            // Each hardware model compares the description with its own pair of string resources,
            // ignoring case; a CredenceTwoV1_F accepts either its USB sensor or its parallel
            // sensor.
            switch (deviceType){
                case CredenceTwoV1_F:
                    if(service.getResources().getString(R.string.credence_one_usb_fingerprint_sensor_type).equalsIgnoreCase(productType) &&
                            service.getResources().getString(R.string.credence_one_usb_fingerprint_sensor_name).equalsIgnoreCase(productName)) {
                        ibDeviceIndex = i;
                    }
                    else if(service.getResources().getString(R.string.credence_one_parallel_fingerprint_sensor_type).equalsIgnoreCase(productType) &&
                            service.getResources().getString(R.string.credence_one_parallel_fingerprint_sensor_name).equalsIgnoreCase(productName)) {
                        ibDeviceIndex = i;
                    }
                    break;
                case CredenceTwoV2_FC:
                    if(service.getResources().getString(R.string.credence_two_fingerprint_sensor_type).equalsIgnoreCase(productType) &&
                            service.getResources().getString(R.string.credence_two_fingerprint_sensor_name).equalsIgnoreCase(productName)) {
                        ibDeviceIndex = i;
                    }
                    break;
                case CredenceTabV1_F:
                case CredenceTabV1_FM:
                case CredenceTabV1_FC:
                case CredenceTabV1_FCM:
                    if(service.getResources().getString(R.string.credence_tab_fingerprint_sensor_type).equalsIgnoreCase(productType) &&
                            service.getResources().getString(R.string.credence_tab_fingerprint_sensor_name).equalsIgnoreCase(productName)) {
                        ibDeviceIndex = i;
                    }
                    break;
                case Trident_1:
                case Trident_2:
                    if(service.getResources().getString(R.string.credence_trident_fingerprint_sensor_type).equalsIgnoreCase(productType) &&
                            service.getResources().getString(R.string.credence_trident_fingerprint_sensor_name).equalsIgnoreCase(productName)) {
                        ibDeviceIndex = i;
                    }
                    break;
            }
        }
        Log.v(TAG, "ibDeviceIndex is: " + ibDeviceIndex);

        try {
            // The flag guards against a second openDeviceAsync while the first is still running.
            if (!isOpenDeviceInprogress) {
                // Passes the external storage path to the library as the open's working path.
                ibScan.openDeviceAsync(ibDeviceIndex, Environment.getExternalStorageDirectory().getPath());
                // Set only after the call returns, so a thrown exception leaves it false.
                isOpenDeviceInprogress = true;
                sendStatusToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE,
                        "Opening device");
            } else{
                Log.d(TAG, "doInitializeDevice - opening device in progress, ignoring new request");
                sendStatusToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE,
                        "opening device in progress");
            }
        } catch (IBScanException e) {
            // DEVICE_ACTIVE means an open is already under way in the library, so it is reported
            // as intermediate and the timer keeps running.
            if(e.getType() == IBScanException.Type.DEVICE_ACTIVE) {
                String status = "Fingerprint sensor has already been requested to be opened: " + e.getType().toString();
                Log.d(TAG, "doInitializeDevice - " + status);

                sendStatusToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE,
                        status);
            }
            else {
                // Any other open error ends the attempt, so the timer is stopped and the session
                // and bus flags are reset for the next try.
                stopApiTimeout ();
                String status = "open device failed - " + e.getType().toString();
                Log.d(TAG, "doInitializeDevice - " + status);
                sessionStarted = false;
                isUSBbusInitialized = false;
                sendStatusToClient(messageToWhat, ServiceConstants.RESULT_FAIL,
                        status);
            }
        }

    }

    /**
     * Starts a capture on the opened device; it expects ibDevice to be set, as the callers only
     * post it when deviceOpened is true or after open completion.
     */
    private void doStartCapturing() {
        // imageType becomes TYPE_NONE after each result, so a leftover capture request without a
        // new execute() is ignored here.
        if(imageType == IBScanDevice.ImageType.TYPE_NONE) {
            Log.d(TAG, "doStartCapturing - ignoring - ImageType.TYPE_NONE");
            return;
        }
        try {
            // A capture already running is left alone, so a repeated execute() does not restart
            // it.
            if (ibDevice.isCaptureActive()) {
                Log.d(TAG, "doStartCapturing - already capturing");
            } else {

                Log.d(TAG, "doStartCapturing - ibDevice.beginCaptureImage");

                // Captures at the 500 DPI resolution that SENSOR_DPI and the WSQ encoding also
                // assume; the final argument is passed to the library as given.
                ibDevice.beginCaptureImage(
                        imageType,
                        IBScanDevice.ImageResolution.RESOLUTION_500,
                        3);

                Log.d(TAG, "doStartCapturing - ibDevice.setScanDeviceListener(this)");
                capturing = true;
                // The listener is attached after the capture begins; it receives platen, finger
                // count, preview and result events for this device.
                ibDevice.setScanDeviceListener(ib_device_listener);
            }
        }
        catch (IBScanException e) {
            // A capture failure is reported to the client as RESULT_FAIL under the current
            // messageToWhat.
            Log.d(TAG, "doStartCapturing - exception - " + e.getType().toString());
            String msg = "Capture Failed";
            sendStatusToClient( ServiceConstants.RESULT_FAIL, msg );
        }

    }

    /**
     * Cancels an active capture if there is one. It closes the device only when cleaningUp is set.
     */
    private void doStopCapturing()
    {
        if(ibDevice == null) {
            Log.d(TAG, "doStopCapturing - ibDevice is already null - do nothing");
            return;
        }

        boolean isCapturing = false;
        try
        {
            // If the activity query fails, the capture is treated as not running and no cancel is
            // attempted.
            isCapturing = ibDevice.isCaptureActive();
        }
        catch(IBScanException e){
                Log.e(TAG, "doStopCapturing - isCaptureActive IBScanException:" + e.getType().toString() + ". Assume NO ongoing capture. Do nothing");
                isCapturing = false;
        }

        if (isCapturing) {
            Log.d(TAG, "doStopCapturing - capture is ongoing - so stop capture ");
            try {
                Log.d(TAG, "doStopCapturing - calling cancelCaptureImage");
                ibDevice.cancelCaptureImage();
            } catch (IBScanException exp) {
                Log.e(TAG, "doStopCapturing - cancelCaptureImage IBScanException - do nothing" + exp.getType().toString());
            }
        }
        else {
            Log.d(TAG, "doStopCapturing - not capturing, do nothing");
        }

        // When cleaning up, close the device once the capture has been stopped.
        if(cleaningUp){
            Log.d(TAG, "doStopCapturing - cleaning up flag detected. Initiating close device");
            handler.post(run_close_device);
        }
    }

    /**
     * Closes the open device and clears every reference and session flag. If the close throws and
     * the device still reports open, it retries on a new thread without delay until
     * closeRetryCount reaches CLOSE_RETRY_COUNT_LIMIT.
     */
    private void doCloseDevice()
    {
        Log.d(TAG, "doCloseDevice");
        if (ibDevice != null){

            // The open thread may still be polling; setting stopThread keeps it or its posted
            // retries from starting a new session after the close.
            if (openScannerThread != null) {
                Log.d (TAG, "doCloseDevice: openScannerThread may still be alive");
                stopThread = true;
                openScannerThread.interrupt();
            }

            try
            {

                // Counted before the attempt. With a limit of 3 and a fresh count of 0, a device
                // that keeps failing to close is tried three times, and then one failure message
                // is sent.
                closeRetryCount++;

                Log.v(TAG, "doCloseDevice: closeRetryCount is " + closeRetryCount);

                // An active capture is cancelled before close, and capturing is cleared so no
                // "Capture Stopped" is sent later.
                if (ibDevice.isCaptureActive()){
                    Log.d(TAG, "doCloseDevice: isCaptureActive");
                    ibDevice.cancelCaptureImage();
                    capturing=false;
                }

                ibDevice.close();
                Log.d(TAG, "doCloseDevice: Close successful");

                // The success message goes out before the fields are cleared, carrying the reason
                // stored by close().
                sendStatusMesageToClient(ServiceConstants.CLOSE_FINGERPRINT, ServiceConstants.RESULT_OK, closeReason);

                ibDevice = null;
                if (ibScan != null) {
                    ibScan.setContext(null);
                }
                // Dropping ibScan means the next open or initialisation takes a new instance from
                // IBScan.getInstance.
                ibScan = null;

                sessionStarted = false;
                isUSBbusInitialized = false;
                // Cleared last so that open() and execute() see a closed device and start a full
                // open next time.
                deviceOpened = false;
            }
            catch(IBScanException e) {
                Log.w(TAG, "doCloseDevice exception - " + e.getType().toString());
            }
        }
        else{
            Log.d(TAG, "doCloseDevice: ibDevice is null so nothing to close");
        }

        // Reached only when the close above threw: ibDevice is null after a successful close, so
        // neither retry branch runs.
        if (ibDevice != null && ibDevice.isOpened() && closeRetryCount < CLOSE_RETRY_COUNT_LIMIT) {
            closeScannerThread = new Thread(run_close_device);
            closeScannerThread.start();
            Log.d(TAG, "doCloseDevice: open: " + ibDevice.isOpened());
        } else if (ibDevice != null && ibDevice.isOpened()) {
            // After the last allowed attempt the client gets a close failure without a reason
            // value.
            sendStatusMesageToClient(ServiceConstants.CLOSE_FINGERPRINT, ServiceConstants.RESULT_FAIL);
        }
    }

    /**
     * Listener for various events fired by IB Scan SDK devices.
     * */
    private IBScanDeviceListener ib_device_listener = new IBScanDeviceListener()
    {
        @Override public void deviceAcquisitionBegun(IBScanDevice device,
                                                     IBScanDevice.ImageType imageType)
        {
            Log.d(TAG, "deviceAcquisitionBegun");
        }

        @Override public void deviceAcquisitionCompleted(IBScanDevice device,
                                                         IBScanDevice.ImageType imageType)
        {
            Log.d(TAG, "deviceAcquisitionCompleted");
        }

        // A broken link closes the device through the handler so it runs on the handler thread.
        @Override public void deviceCommunicationBroken(IBScanDevice device)
        {
            Log.d(TAG, "deviceCommunicationBroken");
            handler.post(run_close_device);
        }

        @Override public void deviceFingerCountChanged(IBScanDevice device,
                                                       IBScanDevice.FingerCountState fingerState)
        {
            // Finger count states become intermediate hints; any state not listed sends nothing.
            switch (fingerState)
            {
                case FINGER_COUNT_OK:
                    sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE,
                            "Capturing");
                    break;
                case TOO_MANY_FINGERS:
                    sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE,
                            "too many fingers");
                    break;
                case TOO_FEW_FINGERS:
                    sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE,
                            "too few fingers");
                    break;
                case NON_FINGER:
                    // Reads the controller's imageType, which is still the requested type while
                    // the capture runs.
                    if (imageType.equals(IBScanDevice.ImageType.FLAT_TWO_FINGERS)){
                        sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE,
                                "Place two fingers on sensor");
                    }else {
                        sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE,
                                "Place finger on sensor");
                    }
                    break;
            }
        }

        // Finger quality states are only logged, one line per finger.
        @Override public void deviceFingerQualityChanged(IBScanDevice device,
                                                         IBScanDevice.FingerQualityState[] fingerQualities)
        {
            Log.d(TAG, "deviceFingerQualityChanged:");
            if (fingerQualities != null) {
                for (IBScanDevice.FingerQualityState fqs : fingerQualities) {
                    Log.d(TAG, "Finger Quality State:" + fqs.name());
                }
            }
        }

        @Override
        public void devicePressedKeyButtons(IBScanDevice ibScanDevice, int i) {

        }

        // Called for each live frame; scales it to fit the preview box and sends it to the client
        // as an intermediate message with the bitmap under "FP_BITMAP".
        @Override public void deviceImagePreviewAvailable(IBScanDevice device,
                                                          IBScanDevice.ImageData image)
        {
            //Here you preview image
            Log.v(TAG, "deviceImagePreviewAvailable");

            // Only send previews while a session is running and the scanner is not switched off.
            if(sessionStarted && service.getPowerController().getMode() != PowerController.PowerMode.ALLOFF) {
                Bitmap bitmap;
                int dstWidth = previewWidth;
                int dstHeight = previewHeight;
                // Fits the image in the 320x240 box with integer maths. An 800x600 frame gives h =
                // 600*320/800 = 240, so it stays 320x240. A 400x500 frame gives h = 400, which is
                // over 240, so width becomes 400*240/500 = 192 and the result is 192x240.
                int h = image.height * dstWidth / image.width;
                if (h > dstHeight) {
                    dstWidth = image.width * dstHeight / image.height;
                } else {
                    dstHeight = h;
                }

                // Rolled captures use the device's rolling state and line position so the preview
                // can show the rolling line; without that data a plain scaled preview is used.
                if (imageType.equals(IBScanDevice.ImageType.ROLL_SINGLE_FINGER)) {
                    IBScanDevice.RollingData rollingInfo = null;
                    try {
                        Log.d(TAG, "deviceImagePreviewAvailable - ibDevice.getRollingInfo()");
                        rollingInfo = ibDevice.getRollingInfo();
                    } catch (IBScanException e) {
                        Log.e("Simple Scan", "failure getting rolling line " + e.getType().toString());
                    }
                    if (rollingInfo != null) {
                        bitmap = image.toBitmapScaled(dstWidth, dstHeight,
                                rollingInfo.rollingState, rollingInfo.rollingLineX);
                    } else {
                        bitmap = image.toBitmapScaled(dstWidth, dstHeight);
                    }

                } else {
                    bitmap = image.toBitmapScaled(dstWidth, dstHeight);
                }

                // A failed conversion drops only this frame; the capture goes on and the next
                // frame is tried.
                if(bitmap == null) {
                    Log.w(TAG, "deviceImagePreviewAvailable - image.toBitmapScaled failed");
                    return;
                }

                // arg1 carries RESULT_INTERMEDIATE so the client can tell previews from the final
                // RESULT_OK result with the same what code.
                Message msg = Message.obtain(null, messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, 0);
                Bundle bundle = new Bundle();
                bundle.putParcelable("FP_BITMAP", bitmap);
                msg.setData(bundle);

                service.sendMessageToClient(msg);

                // Called on every preview frame sent to the client.
                service.getPowerController().setAllOffModeAfterDelay();
            }
            else{
                Log.v(TAG, "deviceImagePreviewAvailable::session stopped returning...");
            }
        }

        @Override public void deviceImageResultAvailable(IBScanDevice device,
                                                         IBScanDevice.ImageData image,
                                                         IBScanDevice.ImageType imageType,
                                                         IBScanDevice.ImageData[] splitImageArray)
        {
            // The result is handled in deviceImageResultExtendedAvailable().
            Log.d(TAG, "deviceImageResultAvailable--ignore");
        }

        @Override public void devicePlatenStateChanged( IBScanDevice device,
                                                        IBScanDevice.PlatenState platenState)
        {
            // "PlatenState::CLEARD" = nothing on platen.
            Log.d(TAG, "devicePlatenStateChanged:" + platenState.name());
            // A cleared platen prompts for one or two fingers, depending on the requested type;
            // other platen states besides HAS_FINGERS send nothing.
            if(platenState == IBScanDevice.PlatenState.CLEARD) {
                if (imageType.equals(IBScanDevice.ImageType.FLAT_TWO_FINGERS)){
                    sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE,
                            "Place two fingers on sensor");
                }else {
                    sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE,
                            "Place finger on sensor");
                }
            }
            else if(platenState == IBScanDevice.PlatenState.HAS_FINGERS) {
                sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE,
                        "Finger detected");
            }
        }

        @Override public void deviceWarningReceived(IBScanDevice device,
                                                    IBScanException warning)
        {
            Log.d(TAG, "deviceWarningReceived - " + warning.getType().toString());
        }

        // Builds the final result: the full bitmap, NFIQ score, optional PNG and WSQ files,
        // optional per-finger segments and optional raw bytes, sent as one or two RESULT_OK
        // messages under messageToWhat.
        @Override public void deviceImageResultExtendedAvailable(IBScanDevice device,
                                                                 IBScanException exception,
                                                                 IBScanDevice.ImageData image,
                                                                 IBScanDevice.ImageType imageType,
                                                                 int detectedFingerCount,
                                                                 IBScanDevice.ImageData[] segmentArray,
                                                                 IBScanDevice.SegmentPosition[] segmentPositionArray)
        {
            // Segment positions are only logged; the corner values do not reach the client.
            Log.d(TAG, "deviceImageResultExtendedAvailable, detectedFingerCount:" + detectedFingerCount + ", segmentPosition size" + (segmentPositionArray == null ? 0 : segmentPositionArray.length));
            if (segmentPositionArray != null) {
                int index = 0;
                for (IBScanDevice.SegmentPosition position: segmentPositionArray) {
                    Log.w(TAG, "deviceImageResultExtendedAvailable index, " + (index++)  + " segmentPosition:= x1:" + position.x1 + ", x2:" + position.x2 + ", x3:" + position.x3 + ", x4:" + position.x4 + "y1:" + position.y1 + ", y2:" + position.y2 + ", y3:" + position.y3 + ", y4:" + position.y4);
                }
            }

            Bitmap bitmapScaled_Finger1;
            Bitmap bitmapFull;
            Bitmap bitmapFull_Finger1;
            Bitmap bitmapFull_Finger2;
            int l = scaledWidth;
            int h = scaledHeight;
            int h2 = image.height * l / image.width;
            if (h2 > h) {
                l = image.width * h / image.height;
            } else {
                h = h2;
            }
            /*
            * toBitmap() gets a bitmap at original size from the IBScan buffer, this can be saved
            * to a file for diskaccess.
            * */
            bitmapFull = image.toBitmap();
            // Without a full bitmap the method returns before any message, so the client gets no
            // result for this capture.
            if (bitmapFull == null) {
                Log.e(TAG, "deviceImageResultExtendedAvailable - image.toBitmapScaled failed");
                return;
            }
            // Computed before the type is reset and before any files are written; 0 means the
            // score could not be calculated.
            int nfiqScore = getNFIQScore(image);
            // The path is built even when nothing is saved, and it is only added to the bundle
            // when saveToDisk is set.
            String outputWSQFilePath = new File(Environment.getExternalStorageDirectory(),
                    FINGERPRINT_FILENAME_BASE +
                            FINGERPRINT_WSQ_FILENAME_SUFFIX ).getPath();
            if(saveToDisk)
            {
                createWSQImage(image, outputWSQFilePath);
            }

            Log.d(TAG, "Original Bitmap Width=" + bitmapFull.getWidth() + " and Height=" + bitmapFull.getHeight());

            bitmapScaled_Finger1 = image.toBitmapScaled(scaledHeight, scaledWidth);
            Log.d(TAG, "Scaled Bitmap Width=" + bitmapScaled_Finger1.getWidth() + " and Height=" + bitmapScaled_Finger1.getHeight());
            sendStatusToClient(ServiceConstants.RESULT_INTERMEDIATE,
                    "Image Captured.");

            // Reset so that a later capture request without a new execute() is ignored by
            // doStartCapturing.
            IbFingerprintController.this.imageType = IBScanDevice.ImageType.TYPE_NONE;
            service.getPowerController().setAllOffModeAfterDelay();

            // arg1 RESULT_OK marks the final result, while previews and hints use
            // RESULT_INTERMEDIATE under the same what code.
            Message msg = Message.obtain(null, messageToWhat, ServiceConstants.RESULT_OK, 0);
            Bundle bundle = new Bundle();
            // The full-size bitmap is sent, not the scaled one.
            bundle.putParcelable("FP_BITMAP", bitmapFull);

            if(saveToDisk) {
                String outputFilePath = new File(Environment.getExternalStorageDirectory(),
                        FINGERPRINT_FILENAME_BASE +
                                FINGERPRINT_FILENAME_SUFFIX ).getPath();
                Utils.savePNG(outputFilePath, bitmapFull);
                bundle.putString("FP_FILEPATH", outputFilePath);
                bundle.putString("WSQ_FILEPATH", outputWSQFilePath);
            }

            bundle.putInt("NFIQ_SCORE_DATA", nfiqScore);

            // Segments are only returned for TWO_FINGERS_SPLIT requests, and only when the library
            // supplied them.
            if (splitImage && segmentArray != null) {
                bitmapFull_Finger1 = segmentArray[0].toBitmap();
                // A null segment bitmap returns before the message is sent, so no result reaches
                // the client and capturing stays true.
                if(bitmapFull_Finger1 == null) {
                    Log.w(TAG, "deviceImageResultExtendedAvailable - bitmapScaled_Finger1.toBitmapScaled failed");
                    return;
                }
                bundle.putParcelable("FP_BITMAP_FINGER1", bitmapFull_Finger1);

                if(saveToDisk) {
                    String outputFilePath = new File(Environment.getExternalStorageDirectory(),
                            FINGERPRINT_FILENAME_BASE + FINGERPRINT_FINGER1 +
                                    FINGERPRINT_FILENAME_SUFFIX).getPath();
                    Utils.savePNG(outputFilePath, bitmapFull_Finger1);

                    bundle.putString("FP_FINGER1_FILEPATH", outputFilePath);
                }

                // A second finger is added only if the library returned at least two segments;
                // otherwise only finger 1 is included.
                if (segmentArray.length > 1) {
                    bitmapFull_Finger2 = segmentArray[1].toBitmap();
                    if(bitmapFull_Finger2 == null) {
                        Log.w(TAG, "deviceImageResultExtendedAvailable - bitmapScaled_Finger2.toBitmapScaled failed");
                        return;
                    }
                    bundle.putParcelable("FP_BITMAP_FINGER2", bitmapFull_Finger2);
                    if(saveToDisk) {
                        String outputFilePath = new File(Environment.getExternalStorageDirectory(),
                                FINGERPRINT_FILENAME_BASE + FINGERPRINT_FINGER2 +
                                        FINGERPRINT_FILENAME_SUFFIX).getPath();
                        Utils.savePNG(outputFilePath, bitmapFull_Finger2);

                        bundle.putString("FP_FINGER2_FILEPATH", outputFilePath);
                    }
                }
            }

            // Marks split results so the client can look for the per-finger keys.
            if(splitImage) { // flag
                bundle.putString("TWO_FINGERS_SPLIT", "TWO_FINGERS_SPLIT"); // flag
            }

            // The bundle is attached before the raw bytes are added; Message.setData keeps a
            // reference to the same Bundle, so the puts below still reach the sent message.
            msg.setData(bundle);

            if(returnRawImage) {

                /*
                 * Buffers over 550000 bytes are sent in two messages, buffers over
                 * 800000 bytes are not sent.
                 * */
                if (image.buffer.length > 800000) {
                    Log.d(TAG, "image.buffer length is " + image.buffer.length + ". It is larger than 800000.");
                } else if (image.buffer.length > 550000) {
                    Log.d(TAG, "image.buffer length is " + image.buffer.length + ". Split it into two parts.");
                    // Example: a 600000-byte buffer sends bytes 0 to 299999 here as FP_RAW_IMAGE_1
                    // and the remaining 300000 in the second message. For an odd length such as
                    // 600001, the second part gets the extra byte.
                    bundle.putByteArray("FP_RAW_IMAGE", Arrays.copyOfRange(image.buffer, 0, image.buffer.length / 2));
                    bundle.putString("FP_RAW_IMAGE_HINT", "FP_RAW_IMAGE_1");
                } else {
                    Log.d(TAG, "image.buffer length is " + image.buffer.length);
                    bundle.putByteArray("FP_RAW_IMAGE", image.buffer);
                    bundle.putString("FP_RAW_IMAGE_HINT", "FP_RAW_IMAGE");
                }
            }

            // For buffers over 800000 bytes the message is still sent, just without raw data.
            service.sendMessageToClient(msg);
            
            // Same size range as the split branch above, so the second half is sent only when the
            // first half was.
            if(returnRawImage && image.buffer.length > 550000 && image.buffer.length <= 800000){
                Message msg1 = Message.obtain(null, messageToWhat, ServiceConstants.RESULT_OK, 0);
                Bundle bundle1 = new Bundle();
                // Repeats every result key from the first message so the second part can be
                // handled alone; keys not set there, such as file paths when saveToDisk is false,
                // are copied as null.
                bundle1.putParcelable("FP_BITMAP", bundle.getParcelable("FP_BITMAP"));
                bundle1.putString("FP_FILEPATH", bundle.getString("FP_FILEPATH"));
                bundle1.putString("WSQ_FILEPATH", bundle.getString("WSQ_FILEPATH"));
                bundle1.putInt("NFIQ_SCORE_DATA", bundle.getInt("NFIQ_SCORE_DATA"));
                bundle1.putParcelable("FP_BITMAP_FINGER1", bundle.getParcelable("FP_BITMAP_FINGER1"));
                bundle1.putString("FP_FINGER1_FILEPATH", bundle.getString("FP_FINGER1_FILEPATH"));
                bundle1.putParcelable("FP_BITMAP_FINGER2", bundle.getParcelable("FP_BITMAP_FINGER2"));
                bundle1.putString("FP_FINGER2_FILEPATH", bundle.getString("FP_FINGER2_FILEPATH"));
                bundle1.putString("TWO_FINGERS_SPLIT", bundle.getString("TWO_FINGERS_SPLIT"));
                // Starts at length/2, exactly where the first half ended, so the two parts
                // together rebuild the buffer.
                bundle1.putByteArray("FP_RAW_IMAGE",
                        Arrays.copyOfRange(image.buffer, image.buffer.length / 2, image.buffer.length));
                bundle1.putString("FP_RAW_IMAGE_HINT", "FP_RAW_IMAGE_2");
                msg1.setData(bundle1);
                service.sendMessageToClient(msg1);
            }
            // Cleared only after the result messages are out, so an onCancel during result
            // handling still sends "Capture Stopped".
            capturing = false;
        }
    };

    /**
     * Use this to both send errors and info status changes to CredenceService.
     *
     * @param status Indicates the current status of application. Indicator of either no error or
     *               type of error.
     * @param msg In case of issue, use this to describe the error.
     */
    private void sendStatusToClient (int msgType, int status, String msg)
    {
        // Sends a status with an explicit what code and the text under "FP_HINT"; used where the
        // reply must not depend on the current messageToWhat.
        Log.d(TAG, "sendStatusToClient: sending command:" + msgType);
        Log.d(TAG, "sendStatusToClient: sending result:" + status);
        Log.d(TAG, "sendStatusToClient: sending hint:" + msg);
        Message m = Message.obtain (null,
                msgType, status, 0);
        Bundle bundle = new Bundle();
        bundle.putString("FP_HINT", msg);
        m.setData(bundle);
        service.sendMessageToClient(m);
    }

    /**
     * Use this to both send errors and info status changes to CredenceService.
     *
     * @param status Indicates the current status of application. Indicator of either no error or
     *               type of error.
     * @param msg In case of issue, use this to describe the error.
     */
    private void sendStatusToClient (int status, String msg)
    {
        Log.d(TAG, "sendStatusToClient: sending result:" + status);
        Log.d(TAG, "sendStatusToClient: sending hint:" + msg);
        // Same as the three-argument form but always uses the current messageToWhat, so it belongs
        // to whichever request set that field last.
        Message m = Message.obtain (null,
                messageToWhat, status, 0);
        Bundle bundle = new Bundle();
        bundle.putString("FP_HINT", msg);
        m.setData(bundle);
        service.sendMessageToClient(m);
    }

    /**
     * Send status change message to client with Command type and status.
     *
     * @param status Indicates the current status of application. Either device in use or not in use.
     */
    private void sendStatusMesageToClient (int msgType, int status)
    {
        Log.d(TAG, "sendStatusMesageToClient: sending command:" + msgType);
        Log.d(TAG, "sendStatusMesageToClient: sending result:" + status);
        // Carries only the what code and status in arg1, with arg2 0 and an empty bundle, so there
        // is no "FP_HINT" for the client to read.
        Message m = Message.obtain (null,
                msgType, status, 0);
        Bundle bundle = new Bundle();
        m.setData(bundle);
        service.sendMessageToClient(m);
    }

    /**
     * Send status change message to client with Command type and status.
     *
     * @param status Indicates the current status of application. Either device in use or not in use.
     */
    private void sendStatusMesageToClient (int msgType, int status, int reason)
    {
        Log.d(TAG, "sendStatusMesageToClient: sending command:" + msgType);
        Log.d(TAG, "sendStatusMesageToClient: sending result:" + status);
        Log.d(TAG, "sendStatusMesageToClient: sending reason:" + reason);
        // The reason goes in arg2; close() and doCloseDevice use it to pass the close reason back
        // to the client.
        Message m = Message.obtain (null,
                msgType, status, reason);
        Bundle bundle = new Bundle();
        m.setData(bundle);
        service.sendMessageToClient(m);
    }

    /* Returns the NFIQ score of the image, or 0 if it could not be calculated. */
    public int getNFIQScore(IBScanDevice.ImageData inputImage) {
        // Stays 0 if the library throws, so a score of 0 can mean either failure or a real zero
        // score.
        int nfiqScore = 0;

        try {
            // Uses the open ibDevice, so it is only called while a capture result is being
            // handled.
            nfiqScore = ibDevice.calculateNfiqScore(inputImage);
            Log.i(TAG, "NFIQ score=" + nfiqScore);
        } catch (IBScanException e) {
            e.printStackTrace();
        }

        return nfiqScore;
    }

    /* Wsq file can be saved using IBScanDevice API wsqEncodeToFile
    * It requires file name and image data as a parameter with height and width
    * */
    public void createWSQImage(IBScanDevice.ImageData inputImage, String filename_wsq) {
        try {
            // Passes the image geometry and bit depth as delivered by the library, with the 500
            // DPI sensor value, the fixed bitrate and the device type name; the return code is
            // only logged and errors are only printed.
            int nRc = ibDevice.wsqEncodeToFile(filename_wsq, inputImage.buffer, inputImage.width, inputImage.height, inputImage.pitch, inputImage.bitsPerPixel, SENSOR_DPI, DEFAULT_WSQ_BITRATE0, service.getDeviceType().toString());
            Log.i(TAG, "Saved WSQ image to :" + filename_wsq + " nRc=" + nRc);
        } catch (IBScanException e) {
            e.printStackTrace();
        }
    }

}
