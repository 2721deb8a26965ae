/*
 * Drives a USB smart-card reader for the service and reports reader and card events to the client
 * as Messages. open() starts a background check for a supported reader that has USB permission;
 * once one is found, the first terminal from the smart-card TerminalFactory is opened and a
 * single-thread scheduler polls for card insertion and removal every second. execute() runs one
 * command per call, sending MIFARE read and write byte patterns to AthenaMifareCommands and every
 * other command through the card's basic channel, then replies with the data and status words. The
 * terminal, card, ATR and state fields are shared by the handler thread, the check thread and the
 * monitor thread. Close cancels the monitor and clears the cached USB flag so that the next open
 * checks the bus again, while an open timer fails the open if no reader comes up in time.
 */
package com.zalrafen.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selnovel.smartcardio.ATR;
import com.selnovel.smartcardio.Card;
import com.selnovel.smartcardio.CardChannel;
import com.selnovel.smartcardio.CardException;
import com.selnovel.smartcardio.CardTerminal;
import com.selnovel.smartcardio.CommandAPDU;
import com.selnovel.smartcardio.ResponseAPDU;
import com.selnovel.smartcardio.TerminalFactory;
import com.zalrafen.athena.mifare.AthenaMifareCommands;
import com.zalrafen.biometrics.ApduCommand;
import com.zalrafen.zendesk.BugReportManager;
import com.zalrimex.ServiceConstants;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One object serves both interfaces: the service lifecycle callbacks only log or clean up, and the
 * card interface carries open, execute, connect, disconnect and close.
 */
public class AthenaCardController implements CredenceService.ServiceController, CredenceService.CardController {
	/**
	 * The PendingIntent built from this action is what the USB manager broadcasts back after a
	 * permission prompt, and DeviceAttachedReceiver's filter includes it.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	/**
	 * The supported devices are six vendor and product pairs: all five product ids with
	 * VENDOR_ID_1, and only PRODUCT_ID_1 with VENDOR_ID_2. isPeripheralAvailable and isSupported
	 * both test this same set.
	 */
	private static final int VENDOR_ID_1 = 9436;
	private static final int VENDOR_ID_2 = 3523;
	private static final int PRODUCT_ID_1 = 4100;
	private static final int PRODUCT_ID_2 = 4103;
	private static final int PRODUCT_ID_3 = 2304;
	private static final int PRODUCT_ID_4 = 4354;
	private static final int PRODUCT_ID_5 = 4111;

	/**
	 * Milliseconds between the posted retries of run_check_device.
	 */
	private static final int RETRY_DELAY = 1000;
	private static final int MIFARE_BLOCK_SIZE_IN_BYTES = 16;
	/**
	 * Placeholder ATR used while no card is connected; status-change messages for an absent card
	 * carry this string.
	 */
	private static final String CARD_ATR_NONE = "{ATR-null}";
	private static String TAG = AthenaCardController.class.getName();
	private List<CardTerminal> terminals;
	private ScheduledFuture<?> cmmHandle = null;
	private ScheduledExecutorService scheduler;
	/**
	 * Hex form of the connected card's ATR, with two lowercase digits per byte as produced by
	 * bytesToHexString; for example, ATR bytes 3B 8F become "3b8f".
	 */
	private String mATR = CARD_ATR_NONE;
	private static long CARD_MODVEMENT_POLL_TIME = 1000;
	/**
	 * These state codes also index cardStateString, so the array order must stay in step with the
	 * numbering 0 to 6. They go to the client as the previous and current status ints.
	 */
	private static int CARD_UNKNOWN = 0;
	private static int CARD_ABSENT = 1;
	private static int CARD_PRESENT = 2;
	public static int CARD_SWALLOWED = 3;
	public static int CARD_POWERED = 4;
	public static int CARD_NEGOTIABLE = 5;
	public static int CARD_SPECIFIC = 6;
	private static final String[] cardStateString = new String[] { "CARD_UNKNOWN", "CARD_ABSENT", "CARD_PRESENT",
			"CARD_SWALLOWED", "CARD_POWERED", "CARD_NEGOTIABLE", "CARD_SPECIFIC" };
	/**
	 * The monitor and openDevice compare these two states, and a status message is sent only when
	 * they differ.
	 */
	private int mPrevState = CARD_UNKNOWN;
	private int mCurrentState = CARD_UNKNOWN;
	/**
	 * Static counter for the checks of one open attempt; run_startup_delay resets it to 1.
	 */
	private static int retry_count = 1;
	/**
	 * A Handler built without a Looper argument binds to the thread that constructs the
	 * controller, so every runnable posted here runs on that thread and not on
	 * openCardReaderThread.
	 */
	private Handler handler = new Handler();
	private CredenceService service;
	private Thread openCardReaderThread;
	/**
	 * Volatile because close and the open timer set it from other threads while the check code
	 * reads it.
	 */
	private volatile boolean stopThread = false;
	/**
	 * Set while a background open is running, so that doStartSession does not post a second
	 * run_find_reader.
	 */
	private boolean open_session_ongoing = false;
	/**
	 * One-shot latch: open() arms it and the first open-status report consumes it, so each open()
	 * yields at most one CARD_OPEN_COMMAND message.
	 */
	private boolean sendSuccessfulConnection = false;
	private UsbManager usb_manager;
	private TerminalFactory factory;
	private CardTerminal terminal;
	public Card card;
	private PendingIntent permission_intent;
	private DeviceAttachedReceiver mUsbReceiver;
	private boolean isOpening;
	private OpenTimeoutController apiTimeoutController;
	/**
	 * Stays false until isDeviceAvailable has run once; after that, every check that finds a
	 * missing permission requests it.
	 */
	private boolean permissions_first_time = false;
	/**
	 * Static cache of "reader found with permission". While it is true, isDeviceAvailable returns
	 * at once. It is cleared at the start of each run_check_device and in close.
	 */
	private static boolean mUSBintialized = false;

	// Variable used for card operation
	private int mode;
	/**
	 * Holds the command input from execute; a successful operation overwrites it with response
	 * data, and returnToClient sends whatever it holds.
	 */
	private byte[] data;
	private ApduCommand apdu_command;
	/**
	 * Status words from the last response. execute zeroes them, so a command that gets no response
	 * reports 0 and 0.
	 */
	private byte sw1;
	private byte sw2;

	// Construct the object. Create handler for the USB attach/detach broadcast
	AthenaCardController(CredenceService service) {
		Log.d(TAG, "constructor");
		factory = null;
		terminal = null;
		card = null;
		usb_manager = null;
		isOpening = false;
		this.service = service;
		apiTimeoutController = new OpenTimeoutController();
		usb_manager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
		permission_intent = PendingIntent.getBroadcast(service, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction("com.zalrafen.usbeventreceiver.ACTION_USB_DEVICE_ATTACHED");
		filter.addAction(ACTION_USB_PERMISSION);
		mUsbReceiver = new DeviceAttachedReceiver();
		service.registerReceiver(mUsbReceiver, filter);
	}

	// ======= Service Controller Interface =========
	@Override
	public void onBind() {
		Log.d(TAG, "onBind");
	}

	@Override
	public void onUnbind() {
		Log.d(TAG, "onUnbind");
		// Closes without forcing a close message, so the client hears a close on unbind only if
		// the card movement monitor was running.
		closeAndCleanupCardReader();
	}

	@Override
	public void onCancel() {
		Log.d(TAG, "onCancel: Do nothing");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		if (mUsbReceiver != null) {
			try {
				service.unregisterReceiver(mUsbReceiver);
			} catch (Exception e) {
				Log.e(TAG, "unregisterReceiver - " + e.getMessage(), e);
			}
			// Cleared so that a second onDestroy skips unregistering a receiver that is already
			// gone.
			mUsbReceiver = null;
		}
	}

	// ========= Card Controller Interface =========
	// For Open API timeout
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

	// Not supported by this reader, always returns null
	@Override
	public byte[] sendAndReceive(ApduCommand command) {
		Log.d(TAG, "sendAndReceive");
		return null;
	}

	@Override
	public void open() {
		Log.d(TAG, "AthenaCardController: open invoked. Current Open Session Status=" + open_session_ongoing);
		// Arming the latch before the check starts lets the later open report from openDevice or
		// doStartSession reach the client.
		synchronized (this) {
			sendSuccessfulConnection = true;
		}

		if (usb_manager == null)
			usb_manager = (UsbManager) service.getSystemService(Context.USB_SERVICE);

		// The timer starts before the check. If no reader with permission is found before it
		// fires, onConnectionTimeout stops the retries and reports failure.
		startApiTimeout();
		// A zero delay still moves the start onto the handler's thread instead of running it
		// inside open().
		handler.postDelayed(run_startup_delay, 0);
	}

	@Override
	public void execute(int mode, boolean protocol_t0_t1, byte[] data, ApduCommand apdu_command) {
		// keep the arguments for the card operation
		Log.d(TAG, "AthenaCardController: close invoked");
		this.mode = mode;
		this.data = data;
		this.apdu_command = apdu_command;
		sw1 = 0;
		sw2 = 0;

		Log.d(TAG, "execute:: protocol_t0_t1 = " + protocol_t0_t1);

		// Not a card command (12, 47): report an error and do nothing
		if (this.mode != ServiceConstants.CARD_COMMAND && this.mode != ServiceConstants.CARD_SYNC_COMMAND) {
			returnToClient(mode, ServiceConstants.RESULT_FAIL, null);
			return;
		}

		// open connection and take action based upon command type
		service.getPowerController().setAllOffModeAfterDelay();

		// Runs on the caller's thread. openDevice inside it reuses an existing terminal or opens
		// the reader on the spot.
		doCardOperation();
	}

	@Override
	public void close(boolean forceSendCloseMessage, int reason) {
		Log.d(TAG, "close invoked with forceSendCloseMessage =" + forceSendCloseMessage);
		closeAndCleanupCardReader(forceSendCloseMessage, reason);
	}

	/**
	 * Checks whether a supported card reader is on USB and has permission to be used. Requests the permission
	 * if it is missing.
	 *
	 * @return true if the reader is ready to be opened
	 */
	private Boolean isDeviceAvailable() {
		Log.d(TAG, "isDeviceAvailable::Looking for Athena Card Reader device");
		// Once a reader has been accepted, later checks skip the kernel, bus and permission tests
		// until the flag is cleared.
		if (mUSBintialized) {
			Log.d(TAG, "isDeviceAvailable::Current USB state is TRUE.");
			return mUSBintialized;
		}

		// This returns false without setting stopThread, so run_check_device keeps retrying while
		// the kernel reports it is not in power state.
		if (!service.powerController.isKernelInPowerState()) {
			Log.d(TAG, "isDeviceAvailable::Card reader Kernel is not in HOST mode.");
			return mUSBintialized;
		}

		Log.d(TAG, "isDeviceAvailable::Card reader Kernel is in HOST mode... checking to see if on USB");
		boolean found = isPeripheralAvailable();
		if (!found) {
			Log.d(TAG, "isDeviceAvailable::Card reader is not on USB. ");
			return mUSBintialized;
		}
		Log.d(TAG, "isDeviceAvailable::Card reader is on USB.");
		if (usb_manager == null)
			usb_manager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usb_manager.getDeviceList();
		UsbDevice d = null;
		// Takes the first supported device in the map's iteration order, which HashMap does not
		// define.
		for (UsbDevice device : deviceList.values()) {
			if (isSupported(device)) {
				d = device;
				break;
			}
		}
		if ((d != null) && usb_manager.hasPermission(d)) {
			Log.d(TAG, "isDeviceAvailable::Card reader does have permissions.");
			mUSBintialized = true;
		} else {
			// A missing permission ends this open attempt: stopThread halts retries, the client
			// gets an open failure and the timer stops. Nothing in this class reopens after a
			// grant, because the receiver only logs it.
			Log.d(TAG, "isDeviceAvailable::Card reader does not have permissions. Stopping opening of Reader.");
			stopThread = true;
			sendStatusMesageToClient(ServiceConstants.CARD_OPEN_COMMAND, ServiceConstants.RESULT_FAIL);
			stopApiTimeout();
			// On the very first check a prompt is requested only when the service's
			// isCredenceTabFamily flag is set. On every later missing-permission check it is
			// requested unconditionally.
			if (permissions_first_time) {
				Log.d(TAG,
						"isDeviceAvailable::Card reader already has had its initial permissions prompt now requesting it");
				usb_manager.requestPermission(d, permission_intent);
			} else if (service.isCredenceTabFamily) {
				Log.d(TAG,
						"isDeviceAvailable::Card reader - Credence Tab needs a permissions prompt even on first attempt to open, requesting it");
				usb_manager.requestPermission(d, permission_intent);
			}
		}
		// Set whatever the outcome, so from the second call onward missing permissions always
		// prompt.
		permissions_first_time = true;
		return mUSBintialized;
	}

	@Override
	public boolean isPeripheralAvailable() {
		// Tests the six supported pairs through Utils.checkUsbDevice and stops at the first match.
		if (Utils.checkUsbDevice(service, VENDOR_ID_1, PRODUCT_ID_1)
				|| Utils.checkUsbDevice(service, VENDOR_ID_1, PRODUCT_ID_2)
				|| Utils.checkUsbDevice(service, VENDOR_ID_1, PRODUCT_ID_3)
				|| Utils.checkUsbDevice(service, VENDOR_ID_1, PRODUCT_ID_4)
				|| Utils.checkUsbDevice(service, VENDOR_ID_1, PRODUCT_ID_5)
				|| Utils.checkUsbDevice(service, VENDOR_ID_2, PRODUCT_ID_1)) {
			// Card reader is available on USB BUS.
			return true;
		}
		return false;
	}

	/**
	 * Starts the thread that looks for the card reader on the USB bus.
	 */
	private Runnable run_startup_delay = new Runnable() {
		@Override
		public void run() {
			// Resets the stop flag and counter so that a stop from an earlier close or timeout
			// does not block this new attempt.
			stopThread = false;
			retry_count = 1;
			// Only the first check runs on this new thread. Retries are posted to the handler and
			// run on its thread.
			openCardReaderThread = new Thread(run_check_device);
			openCardReaderThread.start();
		}
	};

	/**
	 * Checks for the USB attached card reader. If it is found a start session is posted, otherwise the check is
	 * retried until the retry limit is reached or stop was requested.
	 */
	private Runnable run_check_device = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "run_check_device: checking for device on bus before preceding - " + retry_count);
			// Clearing the cache forces isDeviceAvailable to look at the bus and permission again
			// instead of returning an earlier true.
			mUSBintialized = false;
			if (!stopThread) {
				// Look for the reader on USB.
				if (isDeviceAvailable()) {
					Log.d(TAG, "Card Reader USB found. Preceding to Start Session...");
					// Checked again because close or the open timer may have set stopThread on
					// another thread while the device check ran.
					if (!stopThread)
						handler.post(run_start_session);
					else
						Log.d(TAG, "run_check_device: stop() was called, not calling start_session");
				} else {
					Log.d(TAG, "Carder Reader USB not found. Trying again...");
					retry_count = retry_count + 1;
					// retry_count enters the first check as 1 and is raised before this test.
					// Checks therefore run with counts 1 through 31, and a miss in the last one
					// raises it to 32 and posts nothing more. No failure is sent here, so the open
					// timer gives the failure report.
					if (retry_count < 32) {// 32 attempts at 1 second intervals
						handler.postDelayed(run_check_device, RETRY_DELAY);
					}
				}
			} else
				Log.d(TAG, "run_check_device: stop() was called");
		}
	};

	/**
	 * Starts a session with the card reader unless one is already started or being opened.
	 */
	private Runnable run_start_session = new Runnable() {
		@Override
		public void run() {
			// Starts a USB session with a CCID USB device.
			doStartSession();
		}
	};

	private Runnable run_find_reader = new Runnable() {
		@Override
		public void run() {
			synchronized (this) {
				// Set before openDevice, which clears it again on each of its return paths.
				open_session_ongoing = true;
				if (openDevice()) {
					try {
						// Now schedule card movement monitor - if we can't it's an error
						scheduler = Executors.newScheduledThreadPool(1);
						cmmHandle = scheduler.scheduleAtFixedRate(card_movement_monitor, 0L,
								CARD_MODVEMENT_POLL_TIME, TimeUnit.MILLISECONDS);
						// The timer is stopped only once the monitor is scheduled. On any failure
						// it keeps running while the check restarts.
						stopApiTimeout();
						Log.d(TAG, "run_find_reader - Complete!");
						return;
					} catch (Exception e) {
						Log.e(TAG, "run_find_reader -  exception when trying to start card movement monitor: " + e);
					}
				} else
					Log.e(TAG, "run_find_reader - Open Device Failed");

				Log.d(TAG, "run_find_reader - Restarting run_check_device");
				// On failure to open, restart attempt
				handler.post(run_check_device);
			}
		}
	};

	// Runs every CARD_MODVEMENT_POLL_TIME milliseconds
	private Runnable card_movement_monitor = new Runnable() {
		@Override
		public void run() {
			// Polls touch the card only while a terminal is open; close clears terminal, so a poll
			// that still runs after cancel(false) does nothing.
			if (terminal != null) {
				try {
					if (terminal.isCardPresent()) {
						// Connects once per insertion and keeps that card across polls until an
						// absent poll clears it.
						if (card == null) {
							card = terminal.connect("*");
							Log.d(TAG, "cmm: connected to the card");
							ATR curATR = card.getATR();
							mATR = bytesToHexString(curATR.getBytes());
							Log.d(TAG, "cmm: got the ATR: [" + mATR + "]");
						}
						synchronized (this) {
							mPrevState = mCurrentState;
							mCurrentState = CARD_PRESENT;
						}
					} else {
						synchronized (this) {
							mPrevState = mCurrentState;
							mCurrentState = CARD_ABSENT;
							mATR = CARD_ATR_NONE;
							card = null;
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "cmm: exception trying to get terminal state = " + e);
					synchronized (this) {
						mPrevState = mCurrentState;
						mCurrentState = CARD_UNKNOWN;
					}
				}
			}
			// Example: with a card present, a poll that finds it gone sets previous to PRESENT (2)
			// and current to ABSENT (1), so one message with "{ATR-null}", 2 and 1 is sent. The
			// next absent poll has ABSENT on both sides and sends nothing.
			if (mPrevState != mCurrentState) {
				Log.d(TAG, "card_movement_monitor: sending status change");
				sendStatusChangeMessage(mATR, mPrevState, mCurrentState);
				mPrevState = mCurrentState;
				service.getPowerController().setAllOffModeAfterDelay();
			}
		}
	};

	private Runnable run_card_operation = new Runnable() {
		@Override
		public void run() {
			doCardOperation();
		}
	};

	/**
	 * Synchronized on the controller. With a terminal already open it stops the timer and reports
	 * open OK, and the latch limits this to once per open(). While a background open runs it does
	 * nothing, because that open reports for itself. Otherwise it posts run_find_reader.
	 */
	private synchronized void doStartSession() {
		Log.d(TAG, "doStartSession");
		if (terminal != null) {
			Log.d(TAG, "doStartSession - already started");
			stopApiTimeout();
			sendReaderStatusMessage(true, ServiceConstants.RESULT_OK, 0);
		} else if (open_session_ongoing) {
			Log.d(TAG, "doStartSession - open reader session ongoing ");
		} else {
			// else we need to do a background open
			Log.d(TAG, "doStartSession: terminal is null");
			handler.post(run_find_reader);
		}
	}

	@Override
	public void connectToCard() {
		Log.d(TAG, "connectToCard");
		// terminals is read only when terminal is non-null, and terminal is assigned only from a
		// non-empty terminals list.
		if ((terminal == null) || (terminals.isEmpty())) {
			Log.d(TAG, "connectToCard: terminal is NULL ");
			Message connectEvent = Message.obtain(null, ServiceConstants.CARD_CONNECT_SYNC, ServiceConstants.RESULT_FAIL, 0);
			service.sendMessageToClient(connectEvent);
			return;
		}

		try {
			if (!terminal.isCardPresent()) {
				Log.d(TAG, "connectToCard: terminal is NULL ");
				Message connectEvent = Message.obtain(null, ServiceConstants.CARD_CONNECT_SYNC, ServiceConstants.RESULT_FAIL, 0);
				service.sendMessageToClient(connectEvent);
				return;
			}
			// On an exception the card field keeps its earlier value, and the reply below depends
			// only on whether it is non-null.
			card = terminal.connect("*");
		} catch (Exception e) {
			Log.d(TAG, "connectToCard: Exception - " + e);
		}

		if (card != null) {
			Message connectEvent = Message.obtain(null, ServiceConstants.CARD_CONNECT_SYNC, ServiceConstants.RESULT_OK, 0);
			service.sendMessageToClient(connectEvent);
		} else {
			Message connectEvent = Message.obtain(null, ServiceConstants.CARD_CONNECT_SYNC, ServiceConstants.RESULT_FAIL, 0);
			service.sendMessageToClient(connectEvent);
		}
	}

	@Override
	public void disconnectToCard() {
		Log.d(TAG, "disconnectToCard");
		if ((terminal == null) || (terminals.isEmpty())) {
			Log.d(TAG, "disconnectToCard: terminal is NULL ");
			Message connectEvent = Message.obtain(null, ServiceConstants.CARD_DISCONNECT_SYNC, ServiceConstants.RESULT_FAIL, 0);
			service.sendMessageToClient(connectEvent);
			return;
		}

		if (card == null) {
			Log.d(TAG, "disconnectToCard: card is NULL ");
			Message connectEvent = Message.obtain(null, ServiceConstants.CARD_DISCONNECT_SYNC, ServiceConstants.RESULT_FAIL, 0);
			service.sendMessageToClient(connectEvent);
		} else {
			// The reply is RESULT_OK even when disconnect throws, because the exception is only
			// logged.
			try {
				card.disconnect(true);
			} catch (Exception e) {
				Log.d(TAG, "disconnectToCard: Exception - " + e);
			}

			Message connectEvent = Message.obtain(null, ServiceConstants.CARD_DISCONNECT_SYNC, ServiceConstants.RESULT_OK, 0);
			service.sendMessageToClient(connectEvent);
		}
	}

	/**
	 * Returns true at once if a terminal is already open. Otherwise it resets all card state,
	 * opens the first listed terminal, reports open and probes for a card; each path clears
	 * open_session_ongoing.
	 */
	private boolean openDevice() {
		boolean return_value;
		Log.d(TAG, "openDevice: invoked");
		// open device - if already open then no worries
		if (terminal != null) {
			Log.d(TAG, "openDevice: already have a terminal = " + terminal.getName());
			open_session_ongoing = false;
			return true;
		} else {
			// Starting from UNKNOWN makes the check at the end send a status change whether the
			// card is found present or absent, since both differ from UNKNOWN.
			mATR = CARD_ATR_NONE;
			mPrevState = CARD_UNKNOWN;
			mCurrentState = CARD_UNKNOWN;
			terminals = null;
			terminal = null;
			card = null;
			open_session_ongoing = true;
			try {
				factory = TerminalFactory.getDefault();
				Log.d(TAG, "openDevice: got TerminalFactory = " + factory);
				Log.d(TAG, "***before factory.SetParentActivity(service);");
				// The service is handed to the factory as its context before the terminals are
				// listed, and this order is kept.
				factory.SetParentActivity(service);
				Log.d(TAG, "***after factory.SetParentActivity(service);");
				Log.d(TAG, "***before factory.terminals().list()");
				terminals = factory.terminals().list();
				Log.d(TAG, "openDevice: got terminal list = " + terminals);
				if (terminals.isEmpty()) {
					Log.e(TAG, "openDevice: terminal list is empty");
					open_session_ongoing = false;
					return false;
				}
				Log.d(TAG, "openDevice: getting terminal instance #0");
				terminal = terminals.get(0);
				Log.d(TAG, "openDevice: terminal: [" + terminal.getName() + "]");
				service.getPowerController().setAllOffModeAfterDelay();
				// The open report goes out before the card probe. If the probe throws, false is
				// returned with terminal still assigned, so the next openDevice call returns true
				// through the early branch.
				sendReaderStatusMessage(true, ServiceConstants.RESULT_OK, 0);
				open_session_ongoing = false;
				// If the card doesn't connect properly, terminal.connect throws an exception.
				if (terminal.isCardPresent()) {
					Log.d(TAG, "openDevice: card is present");
					card = terminal.connect("*");
					Log.d(TAG, "openDevice: connected to the card");
					ATR curATR = card.getATR();
					mATR = bytesToHexString(curATR.getBytes());
					Log.d(TAG, "openDevice: got the ATR: [" + mATR + "]");
					mCurrentState = CARD_PRESENT;
				} else {
					mATR = CARD_ATR_NONE;
					mCurrentState = CARD_ABSENT;
					card = null;
					Log.d(TAG, "openDevice: card is NOT present");
				}
				return_value = true;
			} catch (Exception e) {
				return_value = false;
				Log.d(TAG, "openDevice: Exception - " + e);
				open_session_ongoing = false;
				return return_value;
			}
			Log.d(TAG, "openDevice - current state name: " + stateToString(mCurrentState));
			if (mPrevState != mCurrentState) {
				Log.d(TAG, "openDevice - sending status change");
				sendStatusChangeMessage(mATR, mPrevState, mCurrentState);
			}
		}
		return return_value;
	}

	/**
	 * Logs USB attach, detach and permission broadcasts for the supported card readers.
	 */
	private class DeviceAttachedReceiver extends BroadcastReceiver {
		/**
		 * Only supported devices are considered, and each action is only logged; no controller
		 * state changes here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "DeviceAttachedReceiver");
			boolean found = false;
			UsbDevice attached_device;
			attached_device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			String action = intent.getAction();
			// see if it's is the device we care about
			if (attached_device != null) {
				if (isSupported(attached_device))
					found = true;
			}
			if (found) {
				String message = String.format(
						"DeviceAttachedReceiver::AthenaCardController - found: %s, Action: %s, Device VID: %s, Device PID: %s",
						String.valueOf(found), action, attached_device.getVendorId(),
						attached_device.getProductId());
				Log.d(TAG, message);

				if (usb_manager == null)
					usb_manager = (UsbManager) service.getSystemService(Context.USB_SERVICE);

				// The custom attach action is handled the same way as the platform attach
				// broadcast.
				if (action.equals("com.zalrafen.usbeventreceiver.ACTION_USB_DEVICE_ATTACHED") || action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
					Log.d(TAG, "DeviceAttachedReceiver::AthenaCardController - Attached Device");
					if (!usb_manager.hasPermission(attached_device)) {
						Log.d(TAG,
								"DeviceAttachedReceiver::AthenaCardController - card reader does not have permissions...");
					} else {
						Log.d(TAG,
								"DeviceAttachedReceiver::AthenaCardController - card reader does have permissions...");
					}
					if (!mUSBintialized) {
						Log.d(TAG,
								"DeviceAttachedReceiver::AthenaCardController - USBbus not initialized yet...");
					}
					else {
						Log.d(TAG,
								"DeviceAttachedReceiver::AthenaCardController - card reader is initialized!!!: " + attached_device.getDeviceName());
					}
				}
				else if (action.equals(ACTION_USB_PERMISSION)) {
					Log.d(TAG, "DeviceAttachedReceiver::AthenaCardController - Permissions");
					boolean allow = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
					if (!allow) {
						Log.d(TAG,
								"DeviceAttachedReceiver::AthenaCardController - permission denied: Request Again");
					} else if (action.equals(ACTION_USB_PERMISSION))
						Log.d(TAG,
								"DeviceAttachedReceiver::AthenaCardController - permissions have been granted");
				}
				else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
						|| intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
					Log.d(TAG, "DeviceAttachedReceiver::AthenaCardController - Valid Device Detached....");
				}
				else {
					Log.d(TAG, "DeviceAttachedReceiver::AthenaCardController - ignoring invalid Action:" + action);
				}
			}
			else {
				Log.d(TAG, "DeviceAttachedReceiver::AthenaCardController - ignoring invalid device");
			}
		}
	}

	/**
	 * Decides by ids alone, using the same six vendor and product pairs that isPeripheralAvailable
	 * checks through Utils.
	 */
	private boolean isSupported(UsbDevice device) {
		// The same vendor and product pairs that isPeripheralAvailable looks for.
		return (device.getVendorId() == VENDOR_ID_1
				&& (device.getProductId() == PRODUCT_ID_1
				|| device.getProductId() == PRODUCT_ID_2
				|| device.getProductId() == PRODUCT_ID_3
				|| device.getProductId() == PRODUCT_ID_4
				|| device.getProductId() == PRODUCT_ID_5))
				|| (device.getVendorId() == VENDOR_ID_2 && device.getProductId() == PRODUCT_ID_1);
	}

	/**
	 * The reply is sent exactly once, at the end, with status defaulting to RESULT_FAIL. If
	 * openDevice fails, the data field still holds the input from execute and is sent back as is.
	 */
	private void doCardOperation() {
		Log.d(TAG, "doCardOperation");
		int status = ServiceConstants.RESULT_FAIL;

		if (openDevice()) {
			if (isMifareReadCommand()) {
				// Results come back through AthenaMifareCommands' static fields mData, mSW1 and
				// mSW2, which are read right after the call.
				if (AthenaMifareCommands.readDataAcrossSectors(card, apdu_command)) {
					status = ServiceConstants.RESULT_OK;
					data = AthenaMifareCommands.mData;
					sw1 = AthenaMifareCommands.mSW1;
					sw2 = AthenaMifareCommands.mSW2;
				} else {
					status = ServiceConstants.RESULT_FAIL;
					// Status words are copied only when both are non-null; otherwise they stay 0
					// from execute.
					if ((AthenaMifareCommands.mSW1 != null) && (AthenaMifareCommands.mSW2 != null)) {
						sw1 = AthenaMifareCommands.mSW1;
						sw2 = AthenaMifareCommands.mSW2;
					}
				}
			} else if (isMifareWriteCommand()) {
				if (AthenaMifareCommands.writeDataAcrossSectors(card, apdu_command)) {
					status = ServiceConstants.RESULT_OK;
					data = AthenaMifareCommands.mData;
					sw1 = AthenaMifareCommands.mSW1;
					sw2 = AthenaMifareCommands.mSW2;
				} else {
					status = ServiceConstants.RESULT_FAIL;
					sw1 = AthenaMifareCommands.mSW1;
					sw2 = AthenaMifareCommands.mSW2;
				}
			} else {
				if (doApduCommand()) {
					status = ServiceConstants.RESULT_OK;
				} else {
					status = ServiceConstants.RESULT_FAIL;
				}
			}
		} else
			status = ServiceConstants.RESULT_FAIL;
		returnToClient(mode, status, data);
	}

	/**
	 * Example: the 7-byte command FF B0 00 04 00 xx xx matches, and cb[3] is not checked. The
	 * 5-byte FF B0 00 04 10 fails on both length and cb[4].
	 */
	private Boolean isMifareReadCommand() {
		Log.d(TAG, "isMifareReadCommand:");
		int cl;
		byte[] cb = apdu_command.getCommandBytes();
		cl = cb.length;

		// check for valid MIFARE read command
		if ((cl == 7) && (cb[0] == (byte) 0xFF) && (cb[1] == (byte) 0xB0) && (cb[2] == 0x00) && (cb[4] == 0x00)) {
			Log.d(TAG, "isMifareReadCommand:True");
			return true;
		}
		Log.d(TAG, "isMifareReadCommand:False");
		return false;
	}

	/**
	 * Matches commands longer than 7 bytes with the header FF D6 00 ?? 00, leaving cb[3]
	 * unchecked.
	 */
	private Boolean isMifareWriteCommand() {
		Log.d(TAG, "isMifareWriteCommand:");
		int cl;
		byte[] cb = apdu_command.getCommandBytes();
		cl = cb.length;

		// check for valid MIFARE write command
		if ((cl > 7) && (cb[0] == (byte) 0xFF) && (cb[1] == (byte) 0xD6) && (cb[2] == 0x00) && (cb[4] == 0x00)) {
			Log.d(TAG, "isMifareWriteCommand: True");
			return true;
		}
		Log.d(TAG, "isMifareWriteCommand: False");
		return false;
	}

	/**
	 * Sends the full command bytes on the basic channel. data receives the response body without
	 * the status words, which go to sw1 and sw2.
	 */
	private boolean doApduCommand() {
		Log.d(TAG, "doApduCommand");
		boolean transmit_ok;

		if (card == null) {
			return false;
		}

		try {
			int cl;
			byte[] cb = apdu_command.getCommandBytes();
			cl = cb.length;
			CardChannel channel = card.getBasicChannel();
			Log.d(TAG, "doApduCommand: card.getBasicChannel() OK");
			CommandAPDU cmdAPDU = new CommandAPDU(cb);
			Log.d(TAG, "doApduCommand: new CommandAPDU(cb) OK");
			ResponseAPDU r = channel.transmit(cmdAPDU);
			Log.d(TAG, "doApduCommand: apdu_command.getCommandBytes() OK");

			data = r.getData();
			sw1 = (byte) r.getSW1();
			sw2 = (byte) r.getSW2();
			cl = data.length;
			Log.d(TAG, "doApduCommand: received data length = " + cl);
			cb = r.getBytes();
			if (cb != null) {
				cl = cb.length;
				Log.d(TAG, "doApduCommand: received data length = " + data.length);
			} else
				Log.d(TAG, "doApduCommand: RECV: r.getData() returned null");

			transmit_ok = true;
		} catch (Exception e) {
			// After a failure the card is dropped. Because openDevice then returns early with card
			// null, later commands fail here until the monitor sees the card and reconnects.
			transmit_ok = false;
			Log.d(TAG, "doApduCommand: caught exception = " + e);
			try {
				card.disconnect(false);
			} catch (Exception ce) {
				Log.d(TAG, "doApduCommand: exception when trying to disconnect card = " + ce);
			}
			card = null;
		}
		return transmit_ok;
	}

	private void closeAndCleanupCardReader() {
		closeAndCleanupCardReader(false, ServiceConstants.SYSTEM_NORMAL);
	}

	/**
	 * Steps run in order: stop the timer, set stopThread, interrupt the check thread, then tear
	 * down the monitor if it runs. The monitor handle alone decides whether a close message is
	 * sent without forcing; shutdownNow also interrupts a poll that is running.
	 */
	private void closeAndCleanupCardReader(boolean send_message_even_if_closed, int reason) {
		// clean up terminal, card, and monitor
		Log.d(TAG, "closeAndCleanupCardReader: open_session_ongoing= " + String.valueOf(open_session_ongoing));
		stopApiTimeout();
		// stopThread is what ends the retry loop; interrupting alone would not stop runnables
		// already posted to the handler, which run on after the first check thread has ended.
		stopThread = true;
		if (openCardReaderThread != null && openCardReaderThread.isAlive()) {
			Log.d(TAG, "closeAndCleanupCardReader: openCardReaderThread may still be alive");
			openCardReaderThread.interrupt();
			openCardReaderThread = null;
		}

		if (cmmHandle != null) {
			cmmHandle.cancel(false);
			cmmHandle = null;
			scheduler.shutdownNow();
			scheduler = null;
			if (card != null)
				try {
					// A reset disconnect (true) is used on close.
					card.disconnect(true);
				} catch (CardException e) {
					e.printStackTrace();
				}

			card = null;
			terminal = null;

			Log.d(TAG, "cleanup: stopped card movement monitor. sending close message");
			sendReaderStatusMessage(false, ServiceConstants.RESULT_OK, reason);
		} else if (send_message_even_if_closed) {
			Log.d(TAG, "cleanup: card movement moniter already closed. But sending close message");
			sendReaderStatusMessage(false, ServiceConstants.RESULT_OK, reason);
		} else {
			Log.d(TAG, "cleanup: card movement moniter already closed. But NOT sending close message");
		}

		// Reset so that the next open starts a fresh session and isDeviceAvailable checks the bus
		// again.
		open_session_ongoing = false;
		mUSBintialized = false;
	}

	// Send status result to client
	private void returnToClient(int command, int status, byte[] data) {
		String bogus_data = " ";
		Log.d(TAG, "returnToClient: sending command:" + command);
		Log.d(TAG, "returnToClient: sending result:" + status);
		Log.d(TAG, "returnToClient: sending result:" + data);

		// A null payload becomes the bytes of a single space, so the bundle always carries a
		// "data" array.
		if (data == null)
			data = bogus_data.getBytes();
		// what is the command, arg1 the status and arg2 is 0; the data and status words travel in
		// the bundle.
		Message msg = Message.obtain(null, command, status, 0);
		Bundle bundle = new Bundle();
		bundle.putByteArray("data", data);
		bundle.putByte("sw1", sw1);
		bundle.putByte("sw2", sw2);
		msg.setData(bundle);

		service.sendMessageToClient(msg);
	}

	// Send card movement information to client
	private void sendStatusChangeMessage(String ATR, int prev, int cur) {
		// what is CARD_STATUS_CHANGE with arg1 RESULT_OK; the ATR and both states travel in the
		// bundle.
		Message msg = Message.obtain(null, ServiceConstants.CARD_STATUS_CHANGE, ServiceConstants.RESULT_OK, 0);
		Bundle bundle = new Bundle();
		bundle.putString(ServiceConstants.CARD_ATR, ATR);
		bundle.putInt(ServiceConstants.CARD_PREVIOUS_STATUS, prev);
		bundle.putInt(ServiceConstants.CARD_CURRENT_STATUS, cur);
		msg.setData(bundle);
		service.sendMessageToClient(msg);
	}

	private void sendReaderStatusMessage(boolean open, int status, int reason) {
		boolean do_send = false;
		Log.d(TAG, "sendReaderStatusMessage: sending command:24");
		Log.d(TAG, "sendReaderStatusMessage: sending status:" + status);

		// Close reports are always sent.
		if (!open) {
			do_send = true;
		}

		// an open message is sent only once per open() call
		if (!do_send && sendSuccessfulConnection) {
			synchronized (this) {
				if (sendSuccessfulConnection) {
					sendSuccessfulConnection = false;
					do_send = true;
				}
			}
		}

		if (do_send) {
			// arg2 carries the reason, which open reports pass as 0.
			Message msg = Message.obtain(null, (open ? ServiceConstants.CARD_OPEN_COMMAND : ServiceConstants.CARD_CLOSE_COMMAND), status, reason);
			service.sendMessageToClient(msg);
		}
	}

	// Send status result to client
	private void sendStatusMesageToClient(int command, int status) {
		// Used to report open failures; the bundle is empty.
		Log.d(TAG, "AthenaCardprint: sending command:" + command);
		Log.d(TAG, "Athenaprint: sending status:" + status);
		Message msg = Message.obtain(null, command, status, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		service.sendMessageToClient(msg);
	}

	private String stateToString(int state) {
		// state must be 0 to 6 or the array lookup throws.
		return cardStateString[state];
	}

	private static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// b & 0xff widens to 0..255 before formatting, so byte -1 prints as "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Times out the Open API when the card reader could not be opened in time.
	 */
	private class OpenTimeoutController extends TimeoutController {

		/**
		 * isOpening mirrors the timer, so the service's isOpening() is true only between
		 * StartTimer and StopTimer.
		 */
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
			// Once this is set, any check already posted to the handler returns without work.
			stopThread = true;
			isOpening = false;
			if (openCardReaderThread != null) {
				openCardReaderThread.interrupt();
				openCardReaderThread = null;
			}
			// The power controller's CARD_READER mode is set to false with the TIMED_OUT reason.
			service.getPowerController().updateMode(PowerController.PowerMode.CARD_READER, false, ServiceConstants.TIMED_OUT, false);
			sendStatusMesageToClient(ServiceConstants.CARD_OPEN_COMMAND, ServiceConstants.RESULT_FAIL);
			try {
				// The failure report has already gone out, so a failing ticket submission is only
				// printed.
				BugReportManager.getInstance().submitTicket("AthenaCardController Open API",
						"30 second peripheral timeout");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
