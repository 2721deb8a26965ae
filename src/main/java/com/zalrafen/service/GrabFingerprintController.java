/*
 * Drives a USB fingerprint scanner for the service. open() and execute() start an API timeout and
 * post run_startup_delay, which starts a thread running run_check_device. That check polls
 * isDeviceAvailable every RETRY_DELAY ms until the scanner is found with permission, or until
 * stopThread is set, and then posts run_start_session to the handler. doStartSession connects
 * through the inherited session methods and may start an OpGrab, whose callbacks reply to the
 * client. The flags isOpening, sessionStarted, deviceOpened and stopThread gate repeated requests,
 * and cleanup() resets them.
 */
package com.zalrafen.service;

import android.app.PendingIntent;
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
import android.view.View;

import com.zalrafen.authentec.AuthentecController;
import com.zalrafen.authentec.OpGrab;
import com.zalrafen.zendesk.BugReportManager;
import com.zalrimex.ServiceConstants;

import java.io.File;
import java.util.HashMap;

/**
 * Plays three roles: it is a service controller for lifecycle calls, a click listener that starts
 * a grab, and the grab listener that receives results.
 */
public class GrabFingerprintController extends AuthentecController implements CredenceService.ServiceController, View.OnClickListener,
		OpGrab.GrabListener {

	private static String TAG = GrabFingerprintController.class.getName();

	/**
	 * The broadcast action for the USB permission PendingIntent. DeviceAttachedReceiver is
	 * registered for it.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	/**
	 * Together with PRODUCT_ID, this is the only vendor and product pair that isSupported accepts
	 * and that the USB checks look for.
	 */
	private static final int VENDOR_ID = 5246;
	private static final int PRODUCT_ID = 8214;

	// Retry attributes for OPEN command.
	private static final int RETRY_DELAY  = 1000;	// 1 seconds
	/**
	 * Limits the connection attempts in doStartSession. It does not limit bus polling, which ends
	 * only through stopThread or the API timeout.
	 */
	private static final int RETRY_COUNT = 3;

	/**
	 * Static, so every instance shares it. It is reset to 1 on each startup and then only
	 * incremented and logged; it never caps polling.
	 */
	private static int retry_count = 1;

	private boolean sessionStarted = false;
	/**
	 * Created without a Looper, so it is bound to the thread that constructs the controller.
	 * Retries of run_check_device and run_start_session run on that thread.
	 */
	private Handler handler = new Handler();
	private Thread openScannerThread;
	private OpenTimeoutController apiTimeoutController = new OpenTimeoutController();

	private CredenceService service;
	private DeviceAttachedReceiver usbReceiver;

	private static final String FINGERPRINT_FILENAME = "fingerprint.png";
	private boolean scanFingerprint = false;

	/**
	 * Volatile because the handler thread and the timeout write it while openScannerThread reads
	 * it during the first bus check.
	 */
	private volatile boolean stopThread = false;

	private boolean isUSBbusInitialized = false;

	/**
	 * True from startApiTimeout until stopApiTimeout or the timeout fires. While it is set, open()
	 * and execute() answer RESULT_INTERMEDIATE instead of starting a second open.
	 */
	private boolean isOpening = false;

	private boolean deviceOpened = false;

	private PendingIntent permissionIntent;
	/**
	 * Stays false until isDeviceAvailable first sees the scanner on USB. A missing permission on
	 * that first sighting therefore fails without a request; later sightings call
	 * requestPermission.
	 */
	private boolean permissionsFirstTime = false;

	private UsbManager usbManager = null;

	private OpGrab opGrab;
	private boolean saveToDisk;
	private boolean returnRawImage;
	/**
	 * The command number used in most replies. open() sets it to OPEN_FINGERPRINT and execute()
	 * sets it to its argument. doStartSession reads it to choose between grabbing and replying OK.
	 */
	private int messageToWhat;

	// Starts the thread that looks for the scanner on the USB bus
	private Runnable run_startup_delay = new Runnable()
	{
		// Runs on the handler. It resets the stop flag and the counter, then moves the first bus
		// check onto a new thread.
		public void run()
		{
			stopThread = false;
			retry_count = 1;

			openScannerThread = new Thread(run_check_device);
			openScannerThread.start();
		}
	};

	private Runnable run_check_device = new Runnable()
	{
		public void run() {
			Log.d(TAG, "run_check_device: checking for device on bus before preceding - " + retry_count);
			sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, "run_check_device: checking for device on bus before preceding");
			// Cleared before each check, so the receiver logs the bus as not initialized until
			// isDeviceAvailable sets it again.
			isUSBbusInitialized = false;
			if (!stopThread) {
				if (isDeviceAvailable()) {
					// Checked again because cleanup or the timeout may set stopThread while
					// isDeviceAvailable is running.
					if (!stopThread) {
						Log.d(TAG, "Fingerprint USB found. Preceding to Start Session...");
						sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, "Device initialized...");
						// Posted so that the session starts on the handler's thread, not on
						// openScannerThread.
						handler.post(run_start_session);
					}
					else {
						Log.d(TAG, "run_check_device: stop() was called, not calling start_session");
						sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, "run_check_device: stop() was called, not calling start_session");
					}
				}
				else {
					Log.d(TAG, "Fingerprint USB not found. Trying again...");
					sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, "Fingerprint USB not found. Trying again...");
					// Try again and again till found...
					retry_count++;
					// Retries are posted to the handler, so after the first check polling
					// continues on the handler thread. If the check failed for lack of permission,
					// isDeviceAvailable has already set stopThread, so this rescheduled run only
					// logs and ends.
					handler.postDelayed(run_check_device, RETRY_DELAY);
				}
			}
			else
			{
				Log.d(TAG, "run_check_device: stop() was called");
			}
		}
	};

	private Runnable run_start_session = new Runnable() {
		@Override
		public void run() {
			doStartSession();
		}
	};


	/**
	 * Only logs what it sees; the only state it touches is a lazily fetched usbManager. Opening
	 * depends on polling, not on these broadcasts.
	 */
	private class DeviceAttachedReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "DeviceAttachedReceiver");

			// Only react to the supported fingerprint scanner.
			UsbDevice attached_device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

			boolean found = false;
			// An intent without a device extra, or with any other vendor and product pair, falls
			// to the "ignoring invalid device" branch.
			if(attached_device != null && isSupported(attached_device))
				found = true;

			String action = intent.getAction();

			if(found) {
				String deviceInfo = String.format(
						"DeviceAttachedReceiver::GrabFingerprintController - found: %s, Action: %s, Device: %s",
						String.valueOf(found), action, attached_device.toString());
				Log.d(TAG, deviceInfo);

				if(usbManager == null)
					usbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);

				// The platform attach action and the app's own attach action are handled the same
				// way.
				if (action.equals("com.zalrafen.usbeventreceiver.ACTION_USB_DEVICE_ATTACHED") || action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
					Log.d(TAG, "DeviceAttachedReceiver::GrabFingerprintController - Attached Device");
					if(!usbManager.hasPermission(attached_device)) {
						Log.d(TAG, "DeviceAttachedReceiver::GrabFingerprintController - fingerprint scanner does not have permissions...");
					} else {
						Log.d(TAG, "DeviceAttachedReceiver::GrabFingerprintController - fingerprint scanner does have permissions...");
					}
					if(!isUSBbusInitialized) {
						Log.d(TAG, "DeviceAttachedReceiver::GrabFingerprintController - USBbus not initialized yet...");
					} else {
						Log.d(TAG, "DeviceAttachedReceiver::GrabFingerprintController - fingerprint scanner is initialized!!!: " + attached_device.getDeviceName());
					}
				} else if (action.equals(ACTION_USB_PERMISSION)) {
					Log.d(TAG, "DeviceAttachedReceiver::GrabFingerprintController - Permissions");
					// Defaults to false, so an intent without the extra counts as a denial.
					boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
					if(!granted) {
						Log.d(TAG, "DeviceAttachedReceiver::GrabFingerprintController - permission denied: Request Again");
					} else {
						if (action.equals(ACTION_USB_PERMISSION)) {
							Log.d(TAG, "DeviceAttachedReceiver::GrabFingerprintController - permissions have been granted");
						}
					}
				} else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED) || action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED) ) {
					Log.d(TAG, "DeviceAttachedReceiver::GrabFingerprintController - Valid Device Detached....");
				} else {
					Log.d(TAG, "DeviceAttachedReceiver::GrabFingerprintController - ignoring invalid Action:" + action);
				}

			} else {
				Log.d(TAG, "DeviceAttachedReceiver::GrabFingerprintController - ignoring invalid device");
			}
		}
	}

	/**
	 * Registers the receiver for four actions; onDestroy unregisters it. The permission
	 * PendingIntent is built once here with request code 0 and flags 0.
	 */
	GrabFingerprintController(CredenceService service) {
		super(service);
		Log.d(TAG, "constructor");

		this.usbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
		this.service = service;

		permissionIntent = PendingIntent.getBroadcast(service, 0, new Intent(ACTION_USB_PERMISSION),
				0);

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

		filter.addAction("com.zalrafen.usbeventreceiver.ACTION_USB_DEVICE_ATTACHED");
		filter.addAction(ACTION_USB_PERMISSION);

		usbReceiver = new DeviceAttachedReceiver();
		service.registerReceiver(usbReceiver, filter);
	}


	/**
	 * Checks run in this order: an open device gets an immediate OK, an open in progress gets an
	 * intermediate reply, and otherwise the power timer is disabled, the API timeout starts
	 * (setting isOpening) and startup is posted with no delay.
	 */
	@Override
	public void open() {
		Log.d(TAG, "open");

		messageToWhat = ServiceConstants.OPEN_FINGERPRINT;
		super.execute();
		if(deviceOpened)
		{
			Log.d(TAG, "GrabFingerprintController:open:the device is already open");
			sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_OK);
		}
		else if(isOpening)
		{
			Log.d(TAG, "GrabFingerprintController:open:opening device in progress, ignoring new request");
			sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, "device is opening");
		}
		else
		{
			service.powerController.disableTimer();
			startApiTimeout();
			handler.postDelayed(run_startup_delay, 0);
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.zalrafen.service.CredenceService.ServiceController#
	 * onBind()
	 */
	@Override
	public void onBind() {
		Log.d(TAG, "onBind");
	}


	/*
	 * (non-Javadoc)
	 * @see com.zalrafen.service.CredenceService.ServiceController#
	 * onUnbind()
	 */
	@Override
	public void onUnbind() {
		Log.d(TAG, "onUnbind");
		// Tears down the session and the grab but leaves the receiver registered; only onDestroy
		// removes it.
		cleanup();
	}


	/*
	 * (non-Javadoc)
	 * @see
	 * com.zalrafen.service.CredenceService.ServiceController#onCancel()
	 */
	@Override
	public void onCancel() {
		Log.d(TAG, "onCancel");
		// Only interrupts a running grab. An open still polling the bus is not stopped here.
		if (deviceOpened) {
			cancelCapture();
		} else {
			Log.d(TAG, "Fingerprint scanner has not opened yet to cancel, so not canceling");
		}
	}


	/*
	 * (non-Javadoc)
	 * @see
	 * com.zalrafen.service.CredenceService.ServiceController#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");

		// The null check, together with nulling the field afterwards, makes a repeated onDestroy
		// unregister only once. Exceptions from unregisterReceiver are logged and not rethrown.
		if (usbReceiver != null) {
			try {
				service.unregisterReceiver(usbReceiver);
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
	 * sessionStarted decides whether cleanup runs. forceSendCloseMessage decides, in both
	 * branches, whether CLOSE_FINGERPRINT with RESULT_OK is sent, with reason carried in arg2.
	 */
	@Override
	public void close(boolean forceSendCloseMessage, int reason)
	{
		Log.d(TAG, "close invoked with forceSendCloseMessage =" + forceSendCloseMessage);
		if(sessionStarted)
		{
			Log.d(TAG, "fingperprint scanner is open closing now... sending message");
			cleanup();
			if(forceSendCloseMessage)
				sendStatusMesageToClient(ServiceConstants.CLOSE_FINGERPRINT, ServiceConstants.RESULT_OK, reason);
		}
		else{
			if(forceSendCloseMessage) {
				Log.d(TAG, "fingperprint scanner already closed but still sending message");
				sendStatusMesageToClient(ServiceConstants.CLOSE_FINGERPRINT, ServiceConstants.RESULT_OK, reason);
			} else{
				Log.d(TAG, "fingperprint scanner already closed not sending close message");
			}
		}
	}


	/**
	 * The options are stored before branching because onClick, onGrabbed and doStartSession read
	 * them later. If the device is closed, GRAB_FINGERPRINT_SYNC fails at once instead of opening.
	 * Otherwise the scanner is opened first. Example: execute(false, false, GRAB_FINGERPRINT) on a
	 * closed device leads to startApiTimeout, then run_startup_delay, polling, doStartSession and
	 * finally onClick.
	 */
	public void execute(boolean saveToDisk, boolean returnRawImage, int messageToWhat){
		Log.d(TAG, "execute");
		super.execute();
		scanFingerprint = true;
		service.powerController.disableTimer();
		this.saveToDisk = saveToDisk;
		this.messageToWhat = messageToWhat;
		this.returnRawImage = returnRawImage;
		if(deviceOpened) {
			// Grab fingerprint ourselves
			Log.d(TAG, "GrabFingerprintController:execute: device opened");
			onClick(null);
		}
		else if(isOpening) {
			Log.d(TAG, "GrabFingerprintController:execute:opening device in progress, ignoring new request");
			sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, "device is opening");
		}
		else if(messageToWhat == ServiceConstants.GRAB_FINGERPRINT_SYNC){
			sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_FAIL, "device is not open");
		} else {
			startApiTimeout();
			handler.postDelayed(run_startup_delay, 0);
		}
	}

	/**
	 * Returns true only when the power check passes, a supported device is in the USB list and
	 * permission is held. When permission is missing, it also stops polling, sends RESULT_FAIL and
	 * stops the API timeout, which clears isOpening so a new open can start.
	 */
	public Boolean isDeviceAvailable(){
		Log.d(TAG, "isDeviceAvailable::Looking for Fingerprint device");
		isUSBbusInitialized = service.powerController.isKernelInPowerState();
		if(isUSBbusInitialized == true) {
			Log.d(TAG, "isDeviceAvailable:: Scanner Kernel is in HOST mode... checking to see if on USB");
			// Utils is asked first; the UsbManager device list is then searched for the actual
			// UsbDevice, which the permission check needs.
			if (Utils.checkUsbDevice(service, VENDOR_ID, PRODUCT_ID)) {
				Log.d(TAG, "isDeviceAvailable::Found Fingerprint Scanner on USB.");

				if(usbManager == null)
					usbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);

				UsbDevice foundDevice = null;
				HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
				// The first supported device in the map wins. HashMap iteration order is
				// unspecified, which only matters if more than one matching device is attached.
				for (UsbDevice device : deviceList.values()) {
					if (isSupported(device)) {
						foundDevice = device;
						break;
					}
				}

				if (foundDevice == null || !usbManager.hasPermission(foundDevice)) {
					Log.d(TAG, "isDeviceAvailable::Fingerprint Scanner does not have permissions. Stopping opening of Scanner.");
					isUSBbusInitialized = false;
					stopThread = true;
					sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_FAIL);
					stopApiTimeout();
					if (permissionsFirstTime) {
						Log.d(TAG, "isDeviceAvailable::Fingerprint Scanner already has had its initial permissions prompt now requesting it");
						usbManager.requestPermission(foundDevice, permissionIntent);
					}
				} else {
					Log.d(TAG, "isDeviceAvailable::Fingerprint Scanner does have permissions.");
				}

				// Set whether or not permission was held, so only the very first sighting skips
				// the permission request.
				permissionsFirstTime = true;
			} else {
				Log.d(TAG, "isDeviceAvailable:: Scanner is not on USB.");
				isUSBbusInitialized = false;
			}
		} else {
			Log.d(TAG, "isDeviceAvailable::Fingerprint Scanner Kernel not in HOST mode");
		}

		return isUSBbusInitialized;
	}

	/**
	 * Runs on the handler's thread. It makes up to RETRY_COUNT attempts, and success means the
	 * inherited mConn is non-null. A failed openPtapiSession ends the attempts and restarts bus
	 * polling, whereas a failed initializePtapi moves on to the next attempt.
	 */
	private void doStartSession() {

		Log.d(TAG, "doStartSession");

		if(sessionStarted) {
			Log.d(TAG, "doStartSession - already started");
			return;
		}

		if(!deviceOpened) {
			// Set before the attempts so that a second posted run_start_session returns early
			// through the check above.
			sessionStarted = true;
			for (int ii = 0; ii < RETRY_COUNT; ii++) {
				// Calls the superclass cleanup rather than this one, so sessionStarted, the API
				// timeout and the polling state survive between attempts.
				super.cleanup();
				if (initializePtapi()) {
					if(!openPtapiSession()){
						Log.e(TAG, "doStartSession - openPtapiSession() exception");
						Log.e(TAG, "doStartSession: restarting run_check_device");
						sessionStarted = false;
						// Polling restarts as a handler post while the API timeout keeps running,
						// so isOpening stays true until polling succeeds or the timeout fires.
						handler.post(run_check_device);
						return;
					}

					if (mConn != null) {
						stopApiTimeout();
						deviceOpened = true;
						Log.d(TAG, "doStartSession: initialization sucessful");
						// A GRAB_FINGERPRINT request grabs at once and an OPEN_FINGERPRINT request
						// gets OK; any other command gets no reply here.
						if (messageToWhat == ServiceConstants.GRAB_FINGERPRINT) {
							Log.d(TAG, "doStartSession: scanFingerprint = " + scanFingerprint);
							onClick(null);
						} else if (messageToWhat == ServiceConstants.OPEN_FINGERPRINT) {
							sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_OK);
						}
						break;
					}
				}
			}

			// Reached after all attempts, including when initializePtapi failed on every one. The
			// state is reset so a later open can start again.
			if (mConn == null) {
				Log.e(TAG, "doStartSession - failed");
				Log.e(TAG, "doStartSession: restarting run_check_device");
				sessionStarted = false;
				stopApiTimeout();
				sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_FAIL);
			}

		} else {
			// Reached when deviceOpened is set but sessionStarted is not. It replies as a fresh
			// success would, without reconnecting.
			Log.d(TAG, "doStartSession - device already open");
			stopApiTimeout();
			Log.d(TAG, "doStartSession: initialization sucessful");
			if (messageToWhat == ServiceConstants.GRAB_FINGERPRINT) {
				Log.d(TAG, "doStartSession: scanFingerprint = " + scanFingerprint);
				onClick(null);
			} else if (messageToWhat == ServiceConstants.OPEN_FINGERPRINT) {
				sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_OK);
			}
		}

	}


	/**
	 * Callback for {@link OpGrab} Operation. Sends the grabbed image and
	 * ISO data to the client and optionally saves the image as PNG to
	 * external storage.
	 */
	@Override
	public void onGrabbed(Bitmap bitmap, byte[] rawImage, byte[] iso) {

		Log.d(TAG, "onGrabbed");

		// arg1 carries RESULT_OK and arg2 is 0; the image data travels in the bundle.
		Message msg = Message.obtain(null, messageToWhat, ServiceConstants.RESULT_OK, 0);

		Bundle bundle = new Bundle();
		bundle.putParcelable("FP_BITMAP", bitmap);
		bundle.putByteArray("FP_ISO", iso);

		if (returnRawImage) {
			bundle.putByteArray("FP_RAW_IMAGE", rawImage);
			bundle.putString("FP_RAW_IMAGE_HINT", "FP_RAW_IMAGE");
		}

		// Each grab writes to the same fixed path at the root of external storage, and that path
		// is returned to the client under FP_FILEPATH.
		if (saveToDisk) {
			String filepath = new File(Environment.getExternalStorageDirectory(), FINGERPRINT_FILENAME).getPath();
			Utils.savePNG(filepath, bitmap);
			bundle.putString("FP_FILEPATH", filepath);
		}

		msg.setData(bundle);
		service.sendMessageToClient(msg);

		scanFingerprint = false;
	}

	@Override
	public void onGrabMessage(String s) {

		Log.d(TAG, "onGrabMessage - " + s);

		// Any hint other than PLACE_FINGER starts the power controller's delayed all-off. Every
		// hint is forwarded as RESULT_INTERMEDIATE.
		if(!s.equals(OpGrab.PLACE_FINGER))
			service.getPowerController().setAllOffModeAfterDelay();
		sendHintToClient(s);
	}

	@Override
	public void onGrabError(String s) {

		Log.d(TAG, "onGrabError - " + s);
		// Reports the fingerprint power mode with SYSTEM_NORMAL before sending RESULT_FAIL under
		// the current command.
		service.getPowerController().updateMode(PowerController.PowerMode.FINGERPRINT, false, ServiceConstants.SYSTEM_NORMAL, false);
		sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_FAIL);
	}

	@Override
	public void displayMessage(String hint) {
		Log.d(TAG, "displayMessage - " + hint);
	}


	@Override
	protected void cleanup() {

		Log.d(TAG, "cleanup - sessionStarted: " + String.valueOf(sessionStarted));

		// Stopping the timeout first clears isOpening. The grab is interrupted before opGrab is
		// dropped, so cancelCapture still sees it.
		stopApiTimeout();
		cancelCapture();
		opGrab = null;
		sessionStarted = false;
		deviceOpened = false;
		isUSBbusInitialized = false;
		scanFingerprint = false;
		if(openScannerThread != null && openScannerThread.isAlive())
		{
			Log.d(TAG, "doCloseDevice: openScannerThread may still be alive");
			// Setting stopThread keeps a check still running on the thread from posting a session
			// start.
			stopThread = true;
			openScannerThread.interrupt();
			openScannerThread = null;
		}
		// The superclass cleanup runs last, after the flags have been reset.
		super.cleanup();
	}


	////////////////////////////////////////////////////////////////////
	// View.OnClickListener
	////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick");
		opGrab = new OpGrab(mConn, (byte) 0x22, this);
		opGrab.start();
	}


	////////////////////////////////////////////////////////////////////
	// Private helper methods
	////////////////////////////////////////////////////////////////////

	private void cancelCapture(){

		Log.d(TAG, "cancelCapture");

		// Only a live grab is interrupted and produces the "Capture Stopped" hint; the flag is
		// cleared in either case.
		if(opGrab != null && opGrab.isAlive()) {
			Log.d(TAG, "cancelCapture::cancelling now...");
			opGrab.interrupt();
			sendHintToClient("Capture Stopped");
		}
		else {
			Log.d(TAG, "cancelCapture::no need to cancel");
		}

		scanFingerprint = false;
	}


	private boolean isSupported(UsbDevice device){
		Log.d(TAG, "isSupported: device.getVendorId():" + device.getVendorId());
		Log.d(TAG, "isSupported: device.getProductId():" + device.getProductId());
		// Both ids must match exactly.
		return (device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID);
	}

	@Override
	public boolean isPeripheralAvailable() {
		// Checks only that the device is present on USB; it does not check permission or power
		// state.
		return Utils.checkUsbDevice(service, VENDOR_ID, PRODUCT_ID);
	}

	private void sendHintToClient(String hint){
		Log.d(TAG, "GrabFingerprint: sending command:" + messageToWhat);
		Log.d(TAG, "GrabFingerprint: sending status:3");
		Log.d(TAG, "GrabFingerprint: sending hint:" + hint);
		Message msg = Message.obtain(null, messageToWhat, ServiceConstants.RESULT_INTERMEDIATE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("FP_HINT", hint);
		msg.setData(bundle);
		service.sendMessageToClient(msg);
	}

	/**
	 * Sends the hint under FP_HINT, with arg1 set to the result and arg2 set to 0.
	 */
	private void sendStatusMesageToClient(int command, int result, String hint){
		Log.d(TAG, "GrabFingerprint: sending command:" + command);
		Log.d(TAG, "GrabFingerprint: sending status:" + result);
		Log.d(TAG, "GrabFingerprint: sending hint:" + hint);
		Message msg = Message.obtain(null, command, result, 0);
		Bundle bundle = new Bundle();
		bundle.putString("FP_HINT", hint);
		msg.setData(bundle);
		service.sendMessageToClient(msg);
	}

	/**
	 * Same as above, but with an empty bundle and no hint.
	 */
	private void sendStatusMesageToClient(int command, int result){
		Log.d(TAG, "GrabFingerprint: sending command:" + command);
		Log.d(TAG, "GrabFingerprint: sending status:" + result);
		Message msg = Message.obtain(null, command, result, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		service.sendMessageToClient(msg);
	}

	/**
	 * Carries reason in arg2; close() uses this form for CLOSE_FINGERPRINT.
	 */
	private void sendStatusMesageToClient(int command, int result, int reason){
		Log.d(TAG, "sendStatusMesageToClient: sending command:" + command);
		Log.d(TAG, "sendStatusMesageToClient: sending result:" + result);
		Log.d(TAG, "sendStatusMesageToClient: sending reason:" + reason);
		Message msg = Message.obtain(null, command, result,reason);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		service.sendMessageToClient(msg);
	}

	/**
	 * Ties isOpening to the inherited connection timer: StartTimer sets the flag and starts
	 * waiting, and StopTimer clears it and disables the timer.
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

		@Override
		public void onConnectionTimeout() {
			Log.d(TAG, "onConnectionTimeout");
			stopThread = true;
			isOpening = false;
			// Interrupting affects only the first-check thread. Retries posted to the handler end
			// when they see stopThread.
			if(openScannerThread != null){
				openScannerThread.interrupt();
				openScannerThread = null;
			}
			service.getPowerController().updateMode(PowerController.PowerMode.FINGERPRINT, false, ServiceConstants.TIMED_OUT, false);
			sendStatusMesageToClient(messageToWhat, ServiceConstants.RESULT_FAIL);

			// A failure to file the report is printed and swallowed, so the timeout handling still
			// completes.
			try {
				BugReportManager.getInstance()
						.submitTicket("GrabFingerprintController Open API",
									  "30 second peripheral timeout");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
