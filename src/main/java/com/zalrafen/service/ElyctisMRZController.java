/*
 * Drives a USB serial document scanner that reads MRZ text, and the contactless card reader used
 * beside it, reporting every outcome to clients as Android Messages sent through the owning
 * service. open() starts a timeout and polls the USB bus until a supported device with permission
 * is found. doFindReader then opens a CDC-ACM serial driver, starts the serial I/O manager and
 * starts a once-a-second presence poll. Commands leave through send() as a 3-byte header plus
 * payload. Bytes that arrive on the I/O manager's thread are rebuilt into packets by
 * unpackResponse and handled by processResponce. The card side needs the scanner open, is closed
 * before it, and firmware update runs only while neither side is open or opening.
 */
package com.zalrafen.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.cysavio.device.AccessParserNDKInterface;
import com.zalrafen.elyctis.firmware.ElyctisUpdateTool;
import com.zalrafen.elyctis.firmware.FirmwareUpdateListener;
import com.zalrafen.zendesk.BugReportManager;
import com.zalrimex.ServiceConstants;
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Most entry points are synchronized on this instance, and send, updateReceivedData and
 * processResponce share that lock. A response that arrives while a command is being written
 * therefore waits until send returns, and parsing never interleaves with writing.
 */
public class ElyctisMRZController implements CredenceService.ServiceController
{
	public static String TAG = ElyctisMRZController.class.getName();

	/**
	 * One action string serves both the PendingIntent given to requestPermission and the
	 * receiver's filter, so the permission result comes back to DeviceAttachedReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private ElyctisSCard sCard;

	public static final int MRZ_PID_DFU_DEVICE = 12;
	public static final int MRZ_VID = 11128;
	public static final int MRZ_PID_SCANNER = 5;
	
	/**
	 * isSupported accepts only this product id, so the DFU product counted by
	 * isPeripheralAvailable is never opened as a serial scanner.
	 */
	private static final int MRZ_PRODUCT_ID = MRZ_PID_SCANNER;

	public static final int MRZ_VID_TWO = 0x1FC9; //8137
	public static final int MRZ_PID_SCANNER_TWO = 0x10; //16
	
	/**
	 * The scanner product id is accepted under this vendor id as well, in both
	 * isPeripheralAvailable and isSupported, but isElyctisScannerDevice does not accept it.
	 */
	public static final int MRZ_VID_OLD = 0xFFFF;

	private ElyctisUpdateTool elyctisUpdateTool;
	
	/**
	 * Only the first device check runs on this thread. Retries and run_find_reader are posted to
	 * handler, which is why close() also removes pending run_check_device callbacks.
	 */
	private Thread openMRZThread;

	/**
	 * Abandons an open attempt that did not finish in time and reports it to the client as an
	 * OPEN_MRZ failure.
	 */
	private class OpenTimeoutController extends TimeoutController
	{
		@Override
		public void onConnectionTimeout()
		{
			Log.d(TAG, "onConnectionTimeout");
		
			// Setting stopThread makes any run_check_device retry still queued on the handler end
			// at its next check instead of reposting itself.
			stopThread           = true;
			isOpening            = false;
			
			if (openMRZThread != null) {
				openMRZThread.interrupt();
				openMRZThread = null;
			}
			
			stopMRZMovementMonitior();
			service.getPowerController().updateMode(PowerController.PowerMode.MRZ, false, 95,
					false);
			sendMessageToClient(ServiceConstants.OPEN_MRZ, ServiceConstants.RESULT_FAIL);
    		
    		// Failures while filing the report are caught and printed, so they cannot escape the
    		// timeout handler.
    		try
    		{
            	BugReportManager.getInstance().submitTicket("ElyctisMRZController Open API", "30 second peripheral timeout");
    		} catch (Exception e) 
            	{e.printStackTrace();}
		}

		/**
		 * isOpening is set before the timer starts, so isOpening() reports true for the whole
		 * attempt and updateFirmware refuses to run meanwhile.
		 */
		void StartTimer()
		{
			isOpening = true;
			waitForConnection();
		}
		
		/**
		 * Reached through stopApiTimeout on success, on failure, on a missing permission and from
		 * close(), and each of these clears isOpening.
		 */
		void StopTimer()
		{
			isOpening = false;
			disableTimer();
		}
	}
	
	/**
	 * Created anew on each successful open in doFindReader, then shut down and set to null by
	 * stopMRZMovementMonitior.
	 */
	private ScheduledExecutorService scheduler;
	/**
	 * Stays empty until a 'V' response is stored by processResponce, and getVersion sends its
	 * request only while it is empty.
	 */
	private String  mScannerVersion     = "";
	/**
	 * Cleared to null by execute and sendContinuousReadMRZ, and filled from the payload of the
	 * next 'I' response.
	 */
	private String  mMRZStringData      = "";
	private String  mMRZParseData      = "";
	private byte [] mMRZRawData         = null;
	private boolean mIsDocumentPresent  = false;
	private static PendingIntent mPermissionIntent;
	private UsbDeviceConnection mConnection = null;
	private UsbManager mUsbManager = null;
	private UsbSerialDriver mUsbSerialDriver = null;
	private SerialInputOutputManager mSerialIoManager;
    /**
     * Non-null only while the presence poll is scheduled. stopMRZMovementMonitior uses it to
     * decide whether scheduler needs shutting down.
     */
    private ScheduledFuture<?> MrzMovementMoniterThreadHandle=null;

    
	/**
	 * In milliseconds. It is the period of both the presence poll and the card poll, the card
	 * poll's first delay, and the awaitTermination limit when either poll is stopped.
	 */
	private static long MRZ_MODVEMENT_POLL_TIME = 1000;
    
    /**
     * The values 0, 1 and 2 are the indexes of mrzStateString, and they are what clients receive
     * in the status-change bundles.
     */
    private static int UNKNOWN=0,ABSENT=1,PRESENT=2;
    private static final String[] mrzStateString={"MRZ_UNKNOWN","MRZ_ABSENT","MRZ_PRESENT"};
    /**
     * Presence state taken from 'P' responses. A status message is sent only when mCurrentState
     * differs from mPrevState.
     */
    private int mPrevState=UNKNOWN;
    private int mCurrentState=UNKNOWN;
    /**
     * True only after the serial driver opened. open, execute and openSCardReader test it, and
     * send tries to reopen the driver when it is false.
     */
    private boolean isMrzOpen = false;
    /**
     * True after openSCardReader succeeds. It decides whether close() calls closeSCardReader and
     * whether a card close message is sent.
     */
    private boolean isRFOpen  = false;
    private boolean isePassportAPI  = false;
    /**
     * A single thread runs the SerialInputOutputManager read loop, so every mListener callback,
     * and with it all response parsing, happens on this one thread.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    
    /**
     * processResponce polls one packet right after each add, and send clears the queue before each
     * write, so stale replies to an earlier command are dropped.
     */
    private BlockingQueue<ElyctisScannerPacket> bq = new ArrayBlockingQueue<ElyctisScannerPacket>(16);
	private byte [] mLastSentCommand;
	private long mSendCmdTime;
	private long mReceiveResponceTime;

	/**
	 * The packet being assembled across reads. Null means the next bytes must start with a 3-byte
	 * header.
	 */
	private ElyctisScannerPacket currentPacket=null;
	
	/**
	 * Holds bytes carried from one read to the next. appendBuffer throws an IOException once more
	 * than 256 bytes would be kept.
	 */
	private byte[] tmpBuffer = new byte[256];
	private int    tmpPos = 0;
	/**
	 * Set by execute and cleared on its immediate failures. OnDeviceConnected reads it to choose
	 * its message and then clears it.
	 */
	private boolean executeCalled = false;
    
	private ScheduledExecutorService cardMonitor = null;
	private ScheduledFuture<?> cardMovementMoniterThreadHandle = null;
	/**
	 * Card presence from the card poll, using the same UNKNOWN, ABSENT and PRESENT values as the
	 * scanner state.
	 */
	private int previousCardReaderState = UNKNOWN;
	private int currentCardReaderState  = UNKNOWN;
	/**
	 * Written by close(), the timeout and isDeviceAvailable on other threads and read by
	 * run_check_device. volatile makes those writes visible to the checking thread.
	 */
	private volatile boolean stopThread = false;

	/**
	 * Created without a Looper argument, so it binds to the thread that built the controller, and
	 * posted retries run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Milliseconds between bus checks. With no device present, retries continue until stopThread
	 * is set by the timeout, by close() or by a missing permission.
	 */
	private static final int RETRY_DELAY = 1000;
	
	/**
	 * Static and only logged. open() resets it to 1 and each failed check adds one.
	 */
	private static int retry_count = 0;
	/**
	 * Latched true once a supported device with permission has been seen, and isDeviceAvailable
	 * skips the bus scan while it is set. A failed driver open and close() clear it again.
	 */
	private boolean mIsUSBbusInitialized = false;
	
    private OpenTimeoutController apiTimeoutController = new OpenTimeoutController();
    private boolean isOpening = false;
	/**
	 * Stays false until an attempt finds the peripheral on the bus. A later attempt without
	 * permission then requests it on any device, while the first attempt prompts only when one of
	 * the two tablet flags is set.
	 */
	private boolean permissions_first_time = false;

	/**
	 * Checks the bus and, when a usable device is found, hands over to run_find_reader on the
	 * handler. Otherwise it reposts itself after RETRY_DELAY, and every pass stops at once when
	 * stopThread is set.
	 */
	private Runnable run_check_device = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d(TAG, "run_check_device: checking for device on bus before preceding - " + retry_count);

			if (!stopThread)
			{
				//first check to see if it is already on the bus
				if (isDeviceAvailable())
				{
					Log.d(TAG, "MRZ USB found. Preceding to Find Reader...");
					if(!stopThread)
						handler.post(run_find_reader);
					else
						Log.d(TAG, "run_check_device: stop() was called, not calling start_session");
				}
				else
				{
					Log.d(TAG, "MRZ USB not found. Trying again...");
					retry_count++;
					handler.postDelayed(run_check_device, RETRY_DELAY); //Wait a bit then try to open again...
				}
			}
			else
				Log.d(TAG, "run_check_device: stop() was called");
		}
	};
	
	/**
	 * Posted by run_check_device so that the serial open in doFindReader runs on the handler's
	 * thread.
	 */
	private Runnable run_find_reader = new Runnable()
	{
		@Override
		public void run()
		{
			doFindReader();
		}
	};
	
    /**
     * A fixed-rate task whose run throws gets no later runs, so every exception is caught and
     * printed here to keep the once-a-second poll going.
     */
    private Runnable mrz_movement_monitor = new Runnable() {
        public void run() {
            try {
            	// The same presence request is sent once a second by the scheduler started in
            	// doFindReader.
            	byte  sdata[]={(byte) 0x80};
                send((byte) 'P', sdata);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

	/**
	 * Both callbacks run on the mExecutor thread. onRunError only logs, so after the read loop
	 * ends no more responses arrive until the driver is reopened.
	 */
	private final SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {

			@Override
			public void onRunError(Exception e)
			{
				Log.d(TAG, "Runner stopped.");
			}

			@Override
			public void onNewData(final byte[] data)
			{
				updateReceivedData(data);
			}	
	};

    /**
     * Polls card presence once a period. On a change to PRESENT it opens the card before sending
     * status type 37. After a start or a close, the states are UNKNOWN, so the first poll, seeing
     * ABSENT (1) or PRESENT (2), always sends a message.
     */
    private Runnable cardMovementMoniterThread = new Runnable() {
        public void run() {
      	  ElyctisCard trans =ElyctisCard.getInstance(service.getApplication());
      	  
      	  previousCardReaderState = currentCardReaderState;
      	  currentCardReaderState = (trans.isCardPresent())?PRESENT:ABSENT;
      	  
      	  if(previousCardReaderState != currentCardReaderState)
      	  {
      	    	if(currentCardReaderState == PRESENT)
          		{
      			openSCard();
          		}
      		sendStatusChangeMessage(previousCardReaderState,currentCardReaderState,37);
      	  }
        }
    };
	
	private CredenceService service;
	private DeviceAttachedReceiver mUsbAttachReceiver;

	/**
	 * Gets the USB manager, builds the permission PendingIntent and registers
	 * DeviceAttachedReceiver for attach, detach and permission events. onDestroy unregisters it.
	 */
	ElyctisMRZController(CredenceService service)
	{
       this.service = service;
       mUsbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
       mPermissionIntent = PendingIntent.getBroadcast(service, 0, new Intent(ACTION_USB_PERMISSION), 0);
       IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
       filter.addAction("com.zalrafen.usbeventreceiver.ACTION_USB_DEVICE_ATTACHED");
       filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
       filter.addAction(ACTION_USB_PERMISSION);
       filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
       mUsbAttachReceiver = new DeviceAttachedReceiver();
	   service.registerReceiver(mUsbAttachReceiver, filter);
	}
	
	/**
	 * When already open it answers OPEN_MRZ OK at once. Otherwise the result arrives later from
	 * doFindReader, isDeviceAvailable or the timeout handler.
	 */
	@Override
	public synchronized void open()
	{
		Log.d(TAG, "Open: Enter");
        
		if (isMrzOpen)
        {
        	Log.d(TAG, "Open: Device already open status: true");
        	sendMessageToClient(ServiceConstants.OPEN_MRZ,ServiceConstants.RESULT_OK);
        }
        else
        {
            startApiTimeout();
        	// A previous close, timeout or permission stop leaves stopThread true, and without
        	// this reset run_check_device would end on its first check.
        	stopThread = false;
    	    retry_count = 1;
        	openMRZThread = new Thread(run_check_device);
        	openMRZThread.start();
        }
	}
	
	@Override
	public void onBind() {
		Log.d(TAG, "onBind()");
	}
		
	@Override
	public void onUnbind() {
		Log.d(TAG, "onUnbind()");
	}

	@Override
	public void onCancel() {
		Log.d(TAG, "onCancel()");
	}

	/**
	 * The RF side is closed before the MRZ side. Close message 31 goes out only if the MRZ was
	 * open or the caller forces it; the reason goes in arg2. A forced close also stops an open
	 * that is still waiting for the reader.
	 */
	@Override
	public void close(boolean forceSendCloseMessage, int reason)
	{
		Log.d(TAG, "close invoked with forceSendCloseMessage =" + forceSendCloseMessage);
		
		if(isRFOpen)
		{
			// The card side closes first, and because isRFOpen is true here, closeSCardReader
			// sends its close message carrying the same reason.
			closeSCardReader(true, reason);
		}
		else
		{
			Log.d(TAG, "RF not open not sending close EPASS messeage");
		}
			
		if(isMrzOpen)
		{
			Log.d(TAG, "MRZ open closing now... sending message");
			close();
			sendMesageToClient(ServiceConstants.CLOSE_MRZ,ServiceConstants.RESULT_OK, reason);
		}
		else if(forceSendCloseMessage)
		{
			Log.d(TAG, "MRZ closed but sending message");			
			close();
			sendMesageToClient(ServiceConstants.CLOSE_MRZ,ServiceConstants.RESULT_OK, reason);
		}
		else
		{
			Log.d(TAG, "MRZ closed not sending message");			
		}
		
	}
	
	/**
	 * unregisterReceiver throws if the receiver is not registered. The exception is caught, and
	 * the field is nulled so a second call skips the step.
	 */
	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		
        if(mUsbAttachReceiver != null)
        {
        	try
        	{
        		service.unregisterReceiver(mUsbAttachReceiver);	
        	}
        	catch(Exception e)
        	{
        		Log.e(TAG, "unregisterReceiver - " + e.getMessage(), e);
        	}
            
            mUsbAttachReceiver = null;
        }
	}

	@Override
	public boolean isOpening()
	{
		return isOpening;
	}

	@Override
	public void startApiTimeout()
	{
		Log.d(TAG, "startApiTimeout");
		apiTimeoutController.StartTimer();
	}
	
	@Override
	public void stopApiTimeout()
	{
		Log.d(TAG, "stopApiTimeout");
		apiTimeoutController.StopTimer();
	}
	
	/**
	 * Counts three vendor and product pairs, including the DFU product under the second vendor id,
	 * which isSupported does not accept.
	 */
	@Override
	public boolean isPeripheralAvailable()
	{
		return (Utils.checkUsbDevice(service, MRZ_VID, MRZ_PID_SCANNER) || Utils.checkUsbDevice(service, MRZ_VID_OLD, MRZ_PID_SCANNER) || Utils.checkUsbDevice(service, MRZ_VID_TWO, MRZ_PID_DFU_DEVICE));
	}	
		
	/**
	 * Returns the latched mIsUSBbusInitialized and scans the bus only while it is false. Each scan
	 * ends in one of three ways: no supported device, permission present (latch set) or permission
	 * missing, which stops the whole open attempt.
	 */
	private boolean isDeviceAvailable()
	{
		Log.d(TAG, "Looking for MRZ device");
				
		if (mIsUSBbusInitialized)
			Log.d(TAG, "Current USB state is TRUE.");
		else
		{
			Log.d(TAG, "Current USB state is FALSE. Checking if the device is on the BUS");
			
			if (isPeripheralAvailable())
			{
				Log.d(TAG, "MRZ on USB.");
				
		        UsbDevice found_device = null;
		        UsbManager usbManager = mUsbManager;
		        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		        
		        for (UsbDevice device : deviceList.values())
		        {
		            if (isSupported(device))
		            {
		            	found_device = device;		            	
		                break;
		            }
		        }
			        			        
		        // found_device is null if no device matched MRZ_PRODUCT_ID, for example when only
		        // the DFU device is present; the next attempt looks again.
		        if (found_device == null)
		        	Log.d(TAG, "isDeviceAvailable::only the DFU device is on the bus.");
		        else if (usbManager.hasPermission(found_device))
		        {
		        	Log.d(TAG, "isDeviceAvailable::MRZ does have permissions.");
		        	mIsUSBbusInitialized = true;
		        }
		        else
		        {
		        	Log.d(TAG, "isDeviceAvailable::MRZ does not have permissions. Stopping opening of Reader.");
		        	
		        	//for credence tab, we need to bring up a permissions prompt the first time we try to connect
		        	//and stop whatever we are doing, then on second attempt the device should have permissions
		        	stopThread = true;
			        // The failure is reported and the timeout stopped before any prompt, so the
			        // client must call open() again after granting permission.
			        sendMessageToClient(ServiceConstants.OPEN_MRZ,ServiceConstants.RESULT_FAIL);		        	
			        stopApiTimeout();
			        if(permissions_first_time)
			        {
			        	Log.d(TAG, "isDeviceAvailable::MRZ already has had its initial permissions prompt now requesting it");
			        	usbManager.requestPermission(found_device, mPermissionIntent);
			        }
			        else if(service.isCredenceTabV3_FM || service.isCredenceTabV4_FCM)
			        {	
			        	//on non tabs we can assume that most users will agree to our permission
			        	//so we will remove the request access prompt on the first usb access to avoid the user being confused
			        	Log.d(TAG, "isDeviceAvailable::MRZ - Credence Tab needs a permissions prompt even on first attempt to open, requesting it");
			        	usbManager.requestPermission(found_device, mPermissionIntent);
			        }
				}
				// Set after any attempt that found the peripheral, whether or not permission was
				// present. Example: on a device without either tablet flag, the first attempt
				// fails silently and the second attempt prompts.
				permissions_first_time = true;		        	
			}
			else
				Log.d(TAG, "Found NO MRZ on USB. ");				
		}
		
		return mIsUSBbusInitialized;
	}
	
	/**
	 * Opens the first supported device and stops at it whatever the result. Success leaves
	 * isMrzOpen true, starts the presence poll and reports OPEN_MRZ OK. Otherwise
	 * mIsUSBbusInitialized is cleared and OPEN_MRZ fail is sent.
	 */
	private void doFindReader()
	{
		Log.d(TAG, "doFindReader()");
		
    	if(isMrzOpen == false)
    	{ 
	        UsbManager usbManager = mUsbManager;
	        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
	        
	        for (UsbDevice device : devices.values())
	        { 
	            if (isSupported(device))
	            {
	            	Log.d(TAG, "Found valid Device. Attempting to open");
	                mConnection = usbManager.openDevice(device);	                
	                                    	
	                if (mConnection != null)
	                {
	                	Log.d(TAG, "Open: Connection Not Null");
	                    mUsbSerialDriver = new CdcAcmSerialDriver(device,mConnection);
	                    if(openUsbSerialDriver())
	                    {
	                    	// getVersion holds this object's lock until it returns and the reply
	                    	// needs the same lock, so on a first open the logged version is empty
	                    	// and the reply is stored afterwards.
	                    	Log.d(TAG,"Open Successful. requesting Version:"+getVersion());
	                    	
	                    	try
	                    	{
	                        	sendPresenseRequestMRZ();
	                    		// With an initial delay of 0, the poll sends a second presence
	                    		// request at once and then one each period.
	                    		scheduler = Executors.newScheduledThreadPool(1);
	                    		MrzMovementMoniterThreadHandle = scheduler.scheduleAtFixedRate (mrz_movement_monitor,
								0, MRZ_MODVEMENT_POLL_TIME, TimeUnit.MILLISECONDS);
	                    	}
	                    	catch(Exception e)
	                    	{
	                    	  Log.d(TAG,"Exception when trying to start MRZ movement monitor:"+e.getMessage());
	                    	  e.printStackTrace();
	                    	}

	        	        	sendMessageToClient(ServiceConstants.OPEN_MRZ,ServiceConstants.RESULT_OK,null);
	                    }
	                    else
	                    {
	                    	Log.d(TAG,"MRZ reader connection failed");
	                    	mIsUSBbusInitialized = false;
	                    }
	                }
	                else
	                {
	                    Log.d(TAG,"MRZ reader not found");	                	
	                    mIsUSBbusInitialized = false;
	                }
	                
	                // Only the first supported device is tried, and if it cannot be opened no
	                // other device is tried.
	                break;
	            }
	        }
		      
	        // Reached on both outcomes, and isMrzOpen then selects which result the client
	        // receives.
	        stopApiTimeout();

	        if (isMrzOpen)
	        	service.getPowerController().setAllOffModeAfterDelay();
	        else
	        {
        		mIsUSBbusInitialized = false;
        		sendMessageToClient(ServiceConstants.OPEN_MRZ,ServiceConstants.RESULT_FAIL);	        	
	        }
      }
      else
      {
      	Log.d(TAG, "Open: Device already open status: true");	        
      	stopApiTimeout();
      }
	}

	  /**
	   * Sends 'P' with 0x00 and then with 0x01. processResponce accepts replies carrying either
	   * byte without changing the presence state.
	   */
	  public synchronized Boolean sendContinuousPresenseMRZ() throws IOException {

		  Log.d(TAG,"sendContinuousPresenseMRZ: send command to start continous document presence ");
          byte  sdata[]={(byte)0x00};
        
          send((byte) 'P', sdata);
          sdata[0]=((byte)0x01);
          send((byte) 'P', sdata);
          
          return (mIsDocumentPresent);
      }
      
      /**
       * The same one-byte 0x80 'P' request that the scheduled poll repeats.
       */
      private synchronized void sendPresenseRequestMRZ() throws IOException 
      {
		  Log.d(TAG,"sendPresenseRequestMRZ: send command to start continous document presence ");
		  
          byte  sdata[]={(byte)0x80};
          send((byte) 'P', sdata);
      }
      
      /**
       * Sends 'C' with 0x01 after clearing the stored MRZ string. processResponce takes no action
       * on 'C' replies.
       */
      public synchronized void sendContinuousReadMRZ() throws IOException {
    	  Log.d(TAG,"continuousReadMRZ: Start Continous MRZ capture");
    	  mMRZStringData      = null;
    	  byte  sdata[]={(byte)0x01};	        
    	  send((byte) 'C', sdata);
    	  Log.d(TAG,"continuousReadMRZ: After byte 0x01");		
      }
      
      /**
       * Returns the cached version. While it is empty, the call only sends the 'V' request, and
       * the answer is seen by a later call.
       */
      public synchronized String getVersion() 
      {
    	  if (mScannerVersion.isEmpty())
    	  {
	    	  Log.d(TAG, "Requesting VERSION");
	    	  
	    	  try 
	    	  {
	    		send((byte) 'V', null);
			} 
	    	catch (IOException e)
	    	{
				e.printStackTrace();
			}
    	  }
    	  
    	  return mScannerVersion;
      }

	/**
	 * Null gives false. Otherwise only MRZ_PRODUCT_ID is accepted, under MRZ_VID or MRZ_VID_OLD.
	 */
	private boolean isSupported(UsbDevice attached_device)
	{
		boolean isDeviceOK = false;
		
		if(attached_device != null)
		{
			isDeviceOK = (attached_device.getVendorId()  == MRZ_VID && attached_device.getProductId() == MRZ_PRODUCT_ID)
					   ||(attached_device.getVendorId()  == MRZ_VID_OLD && attached_device.getProductId() == MRZ_PRODUCT_ID);
		}
		else
			Log.d(TAG, "isSupported: invliad or null input");
		
		return isDeviceOK;
	}
	
	/**
	 * On success isMrzOpen is set and the I/O manager restarted. On an IOException the driver is
	 * closed and set to null, so later send calls fail at once with "No scanner device found".
	 */
	private boolean openUsbSerialDriver()
	{
	     if (mUsbSerialDriver == null)
	            isMrzOpen=false;
	     else
	     {
	            try 
	            {
	            	mUsbSerialDriver.open();
	            	Log.d(TAG,"mUsbSerialDriver. opened");
	            	isMrzOpen=true;
	            	// Start IO manager ..
	            	stopIoManager();
	    			startIoManager();
	            } 
	            catch (IOException e)
	            {
	            	Log.e(TAG, "Error setting up device: " + e.getMessage(), e);

	                try 
	            	{
	                    mUsbSerialDriver.close();
	                } 
	            	catch (IOException e2)
	            	{
	                    // Ignore.
	                }
	            	
	            	stopIoManager();
	                mUsbSerialDriver = null;
	                isMrzOpen=false;
	            }
	     }
	     
	     return isMrzOpen;
	}
	
	private void  stopIoManager()
	{
		if (mSerialIoManager != null)
		{
	    	Log.i(TAG, "Stopping io manager ..");
	        mSerialIoManager.stop();
	        mSerialIoManager = null;
	    }
	}
	  
	/**
	 * The executor has one thread, so a new manager waits in its queue until the previous
	 * manager's run has returned.
	 */
	private void  startIoManager() 
	{
	    if (mUsbSerialDriver != null) 
	    {
	    	Log.i(TAG, "Starting Serial IO manager ..");
	        mSerialIoManager = new SerialInputOutputManager(mUsbSerialDriver, mListener);
	        mExecutor.submit(mSerialIoManager);
	    }
	}
	
	/**
	 * Builds the frame: command byte, 16-bit big-endian length, payload. Example: 'P' with {0x80}
	 * becomes 'P', 0x00, 0x01, 0x80, and a 300-byte payload gives length bytes 0x01, 0x2C. Returns
	 * the count written, which is only logged when not positive.
	 */
	private synchronized int send(byte cmd_code, byte[] data) throws IOException
	{
    	// When the driver is closed, send tries to reopen it, and a null driver makes it throw an
    	// IOException.
    	if(!isMrzOpen)
    	{
    		Log.d(TAG, "Send received without open. Trying to open serial driver");
    		
    		if(!openUsbSerialDriver())
    		{
        		Log.d(TAG, "Failed to open USB serial driver");
        		throw new IOException("No scanner device found.");
    		}				
    	}
    	
		if (data != null)
		{
			mLastSentCommand = new byte[3+data.length];
			
			mLastSentCommand[0] = cmd_code;
			mLastSentCommand[1] = (byte)(data.length >> 8);
			mLastSentCommand[2] = (byte)(data.length & 0xFF);
			System.arraycopy(data, 0, mLastSentCommand, 3, data.length);
		}
		else
		{
			// A null payload gives a bare 3-byte header with length 0, as used for 'V' and 'I'.
			mLastSentCommand = new byte[] {
				cmd_code,
				0x00, 0x00,
			};
		}

		if(!bq.isEmpty())
		{
			bq.clear();
		}
		
		mSendCmdTime = SystemClock.elapsedRealtime(); //Set time when cmd sent...
		
		// Waits at most 3000 ms for the write.
		int written = mUsbSerialDriver.write(mLastSentCommand, 3000);
		
		//Bytes sent incorrectly
		if(written <= 0)		
			Log.d(TAG, "Data Sent Error. Length=" + written);
					
		return written;		
	}
	
	/**
	 * Queues and handles each complete packet, then parses leftovers from tmpBuffer until no
	 * complete packet remains. Example: one read holding two whole 'P' replies yields the first,
	 * keeps the rest in tmpBuffer, and unpackResponse(null) yields the second in the same call.
	 */
	private synchronized void updateReceivedData(byte[] data)
    {
		try
		{
			ElyctisScannerPacket packet=unpackResponse(data);
			boolean flag=true;
			do
			{
	       		// An incomplete packet ends the loop but stays in currentPacket, so the next read
	       		// continues its payload. Example: 'I' announcing 90 bytes arrives as 43 bytes,
	       		// then 50 bytes.
	       		if (packet != null && packet.isComplete())
	       		{
	       			this.bq.add(packet);
	         		notifyAll();
	         		processResponce();
	         		// The finished packet must be dropped after every complete packet. Otherwise the
	         		// next header would be read as payload of the old packet; tmpBuffer keeps the next one.
	         		currentPacket = null;
		       		packet=unpackResponse(null);
	       		}
	       		else
	       			flag = false;
			} while(flag);
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }

    /**
     * Takes fresh bytes, or null to reparse only what tmpBuffer holds, and returns currentPacket,
     * complete or not. A null return means no header could be read yet.
     */
    private ElyctisScannerPacket unpackResponse(byte[] data) throws IOException 
    {
    	int dataLen;
    	ElyctisScannerPacket retPacket = null;
        
    	// With null input and nothing buffered there is nothing to parse.
    	if (data == null)
    	{
        	if (tmpPos == 0)
            	return retPacket;

        	data = tmpBuffer;
            dataLen = tmpPos;
        }
        else if (tmpPos > 0) 
        {
            // Earlier leftovers come first, so new bytes are appended after them and parsing
            // starts from tmpBuffer.
            appendBuffer(data, 0, data.length);
            data = tmpBuffer;
            dataLen = tmpPos;
        }
        else
        	dataLen = data.length;

        int processedLen;

        if (currentPacket == null) 
        {
           	if (dataLen < 3)
               	return retPacket;	// packet header isn't complete

           	// Each packet starts with a 3-byte header: the command code, then a big-endian 16-bit
           	// payload length. Example: bytes 'I', 0x00, 0x5A announce a 90-byte payload.
           	currentPacket = new ElyctisScannerPacket(data[0], (data[1] & 0xFF) * 256 + (data[2] & 0xFF));
           	// The count addData returns, plus the 3 header bytes, is the part of this input that
           	// belongs to the packet, and anything past it is the next packet.
           	processedLen = currentPacket.addData(data, 3, dataLen - 3) + 3;
        }
        else
        	processedLen = currentPacket.addData(data, 0, dataLen);

        // Bytes past the end of the current packet belong to the next one. They are copied into
        // tmpBuffer from offset 0, so updateReceivedData can parse them with a null argument.
       	// tmpPos is reset before copying because data may itself be tmpBuffer. The leftover
       	// tail is then moved to the front of that same buffer.
       	tmpPos = 0;
        if (processedLen < dataLen) 
        {
           	appendBuffer(data, processedLen, dataLen - processedLen);
        }

        retPacket = currentPacket;
        
        return retPacket;
    }

    /**
     * Copies bytes to tmpBuffer at tmpPos. It throws rather than overflow the 256-byte buffer.
     */
    private void appendBuffer(byte[] data, int offset, int length) throws IOException 
    {
        if (tmpBuffer.length - tmpPos < length)
            throw new IOException("Buffer size is too small.");

        System.arraycopy(data, offset, tmpBuffer, tmpPos, length);
        tmpPos += length;
    }
	
    private void resetResponse() 
    {
    	currentPacket = null;
        tmpPos = 0;
    }

    /**
     * Handles one queued packet by command byte. 'V' stores the version, 'P' updates presence and
     * sends type 35 on a change, 'I' delivers MRZ results, and 'C' and others do nothing. Any
     * exception is caught and logged.
     */
    private synchronized void processResponce()
    {
    	try
    	{	
	        if(!bq.isEmpty())
	        {
	        	ElyctisScannerPacket packet  = bq.poll();	
	      	
	        	byte receivedCMD   = packet.getCode();
	    		byte[] receivedData  = packet.getData();
	
	    		if(receivedData == null)
	    			Log.d(TAG,"Received NULL");
	
	    		switch (receivedCMD) 
	    		{
	        		case (byte)'V':// getVersion
	        			mScannerVersion = new String(receivedData,"ASCII");
	        			Log.d(TAG,"Received Code V. Version="+mScannerVersion);
	       				break;
			        case (byte)'P':// check presence of MRZ 
			        	
			       		// Example: in state ABSENT, a first byte 0x20 gives PRESENT, and a message
			       		// with previous 1 and current 2 is sent. A second 0x20 sends nothing. Any
			       		// byte other than 0x00, 0x01, 0x10 or 0x20 gives UNKNOWN.
			       		if (receivedData[0] == 0x00 || receivedData[0] == 0x01)
			       		{
			       		}
			       		else if(receivedData[0] == 0x20)
			        	{
			        		//Document is present
			        		mPrevState=mCurrentState;
			        		mCurrentState=PRESENT;
			        	}
			        	else if(receivedData[0] == 0x10)
			        	{
			        		// Not present
			        		mPrevState=mCurrentState;
			        		mCurrentState=ABSENT;
			        	}
			       		else
			       		{
			        		mPrevState=mCurrentState;
			        		mCurrentState=UNKNOWN;
			       		}
			       	
			       		//MRZ state changed else nothing to do as the state has not changed.
			       		if(mPrevState !=mCurrentState)
			       		{
			        		sendStatusChangeMessage(mPrevState,mCurrentState,35);
		        			mPrevState=mCurrentState;
			       		}
			       		break;
	
			        case (byte)'I':
			       		mMRZRawData = receivedData;
			       		mMRZStringData = new String(mMRZRawData, "ASCII");
			       		
			       		service.getPowerController().setAllOffModeAfterDelay();
		           		
			       		// An empty payload gives READ_MRZ fail. Otherwise the raw bytes, their
			       		// ASCII text and the parser's output go to the client.
			       		if(mMRZRawData != null && mMRZStringData.length() > 0)
			       		{
			       			String MRZInfo = extractMRZInfo();
			       			sendResultsToClient(ServiceConstants.RESULT_OK,"MRZ read successful",mMRZRawData,new String(mMRZRawData, "ASCII"), MRZInfo);
			       		}
			       		else
			       			sendMessageToClient(ServiceConstants.READ_MRZ,ServiceConstants.RESULT_FAIL,"MRZ read failed");
			          	break;

			        case (byte)'C':
			        	if (receivedData[0] == 0x00)
			        	{
			           	}
			       	else if(receivedData[0] == 0x01)
			        	{
			        	}
			       		break;
				        default:
			        }
	    		}
	        	else
	        		Log.d(TAG,"Queue is empty");
			}
			catch(Exception e)
			{
	    		Log.d(TAG,"processResponce Exception!");
	        	e.printStackTrace();
	        }
    }

	/**
	 * Splits the scanned text on carriage returns into at most three lines, passing "" for missing
	 * ones and ignoring any beyond the third. A parser exception or LinkageError leaves the result
	 * null.
	 */
	private String  extractMRZInfo()
	{
		String MRZInfo = "";
		
		String line1 = "",line2="",line3="";
		
		String mrzSplitStrings[] = mMRZStringData.split("\r");
		if (mrzSplitStrings != null)
		{  
       	 	if (mrzSplitStrings.length > 0)
       		 line1 = mrzSplitStrings[0];
       		 
       	 	if (mrzSplitStrings.length > 1)
       		 line2 = mrzSplitStrings[1];
       		 
       	 	if (mrzSplitStrings.length > 2)
       		 line3 = mrzSplitStrings[2];
       		 
			String value = null;
			try
			{
			 // Catching LinkageError as well as Exception keeps a failure to load or link the
			 // native parser from escaping into processResponce.
			 AccessParserNDKInterface parseMRZ = new AccessParserNDKInterface();
			 value = parseMRZ.AccessHIDParseOCR(line1,line2,line3,false);
			}
			catch(Exception | LinkageError e)
			{
	        	 Log.e(TAG, "extractMRZInfo parse exception");
			}
			
			MRZInfo = value;						
		}
		
		return MRZInfo;
	}
	
	/**
	 * Asks the scanner for MRZ data and returns at once. The READ_MRZ result arrives later from
	 * processResponce, and only the failures of this call are reported here.
	 */
	public void execute()
	{
		service.getPowerController().setAllOffModeAfterDelay();
		executeCalled = true;
		
		if (isMrzOpen)
		{
			try
			{
       			Log.d(TAG,"MRZ execute");
       			mMRZStringData =null;
       			mMRZRawData =null;
   				inquireMRZData();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				executeCalled = false;
       			sendMessageToClient(ServiceConstants.READ_MRZ,ServiceConstants.RESULT_FAIL,e.getMessage());
			}
		}
		else
		{
			executeCalled = false;
	       	sendMessageToClient(ServiceConstants.READ_MRZ,ServiceConstants.RESULT_FAIL,"MRZ not open");
		}
	}
	
	/**
	 * Sends the 3-byte frame 'I', 0x00, 0x00.
	 */
	private synchronized void inquireMRZData() throws IOException 
	{
		Log.d(TAG,"inquireMRZData: Requesting MRZ data");
		send((byte) 'I', null);
		Log.d(TAG,"inquireMRZData: After  Command Sent");
	}

	/**
	 * Stops any pending open, both polls' scanner side, the I/O manager, the driver and the
	 * connection, in that order, and then clears every open flag.
	 */
	public synchronized void close() 
	{
		Log.d(TAG, "Close requested");

		stopApiTimeout();
		
		/* The open attempt may still be retrying, on the open thread or on the
		 * handler, after the caller considers the reader closed, so stop it as well.
		 */
		stopThread = true;
		handler.removeCallbacks(run_check_device);
		if (openMRZThread != null && openMRZThread.isAlive())
		{
			Log.d(TAG, "close: openMRZThread may still be alive");
			openMRZThread.interrupt();
			openMRZThread = null;
		}
		
		// The presence poll goes first. Left running, each tick after close would call send, find
		// the driver gone and throw.
		stopMRZMovementMonitior();
		stopIoManager();	
	        
		if (mUsbSerialDriver != null)
		{
	        try 
	        {
	        	mUsbSerialDriver.close();
	        	Log.d(TAG,"Closed MRZ usb serial driver");
	        } 
	        catch (IOException e)
	        {
				Log.e(TAG,"Close exception");
				e.printStackTrace();
			}
		}
		
		if(mConnection != null)
		{
			try 
			{
				mConnection.close();
		        Log.d(TAG,"Closed MRZ usb connection");
			} 
			catch (Exception e) 
			{
				Log.e(TAG,"Close exception");
				e.printStackTrace();
			}
		}

		// Nulled after closing, even when close threw, so the next open builds a fresh driver and
		// connection.
		mUsbSerialDriver = null;
		mConnection = null;
		isMrzOpen = false;
		mIsUSBbusInitialized = false;
		
	            
	}
	
	/**
	 * Cancels the poll, interrupts the scheduler and waits up to one poll period for it to end.
	 */
	private void stopMRZMovementMonitior()
	{
		if(MrzMovementMoniterThreadHandle != null)
		{
            MrzMovementMoniterThreadHandle.cancel(true);
            MrzMovementMoniterThreadHandle = null;
			scheduler.shutdownNow();
            try 
            {
                scheduler.awaitTermination(MRZ_MODVEMENT_POLL_TIME, TimeUnit.MILLISECONDS);
            } 
            catch (InterruptedException e)  {e.printStackTrace();}
            
            scheduler  =  null;
            Log.d(TAG,"Closed MRZ movement moniter ");
		}
	}
    /**
     * Needs the scanner open. On success it reports EPASS_CARD_OPEN OK and starts the card poll,
     * whose first run comes one period later. The timeout starts and stops within this call, so
     * isOpening is true only while it runs.
     */
    public void openSCardReader()
    {
    	isePassportAPI = true;
		startApiTimeout();
		
		if(!isMrzOpen)
		{ 
	    	sendMessageToClient(ServiceConstants.EPASS_CARD_OPEN,ServiceConstants.RESULT_FAIL,"MRZ reader is closed");
		}
		else if(ElyctisCard.getInstance(service.getApplication()).openCardReader(service.getApplication()))
		{
			Log.d(TAG, "openSCardReader: Open Success. Starting movement Moniter");

			sendMessageToClient(ServiceConstants.EPASS_CARD_OPEN,ServiceConstants.RESULT_OK,null);
			// The card poll is scheduled on this executor, so it must exist before
			// StartCardMovementMoniter runs.
			cardMonitor = Executors.newScheduledThreadPool(1);		
			service.getPowerController().setAllOffModeAfterDelay();
			StartCardMovementMoniter();
			isRFOpen = true;
		}
		else
		{
			sendMessageToClient(ServiceConstants.EPASS_CARD_OPEN,ServiceConstants.RESULT_FAIL,"EPASS reader not found");
			isRFOpen = false;
		}
		
        stopApiTimeout();
        isePassportAPI = false;		
    }
	
	/**
	 * Stops the card poll and the reader. The close message is sent only if the card side was open
	 * or the caller forces it, with the reason in arg2.
	 */
	synchronized void closeSCardReader(boolean forceSendCloseMessage, int reason)
	{
		Log.d(TAG, "closeSCardReader: close invoked with forceSendCloseMessage =" + forceSendCloseMessage);
		
		if(cardMovementMoniterThreadHandle != null)
		{
            cardMovementMoniterThreadHandle.cancel(true);
            cardMovementMoniterThreadHandle = null;
			cardMonitor.shutdownNow();
            try 
            {
                cardMonitor.awaitTermination(MRZ_MODVEMENT_POLL_TIME, TimeUnit.MILLISECONDS);
            } 
            catch (InterruptedException e)  {e.printStackTrace();}
            
            cardMonitor  =  null;
            // Resetting to UNKNOWN makes the first poll after a reopen always differ and report
            // the current card state.
            previousCardReaderState = UNKNOWN;
            currentCardReaderState  = UNKNOWN;
            
            Log.d(TAG,"Closed Card movement moniter ");
		}
		
		ElyctisCard.getInstance(service.getApplication()).closeCardReader();
		
		if(isRFOpen || forceSendCloseMessage)
		{
			sendMesageToClient(ServiceConstants.EPASS_CARD_CLOSE, ServiceConstants.RESULT_OK, reason);
		}

		isRFOpen = false;
	}
	
	//start card insert/removal monitoring
	private synchronized void  StartCardMovementMoniter()
	{
		try
		{
			// Schedules only when there is no live handle, so repeated calls never start two card
			// polls.
			if(cardMovementMoniterThreadHandle == null || cardMovementMoniterThreadHandle.isDone() || cardMovementMoniterThreadHandle.isCancelled()){
				try 
				{
					cardMovementMoniterThreadHandle = cardMonitor.scheduleAtFixedRate (cardMovementMoniterThread,
					MRZ_MODVEMENT_POLL_TIME, MRZ_MODVEMENT_POLL_TIME, TimeUnit.MILLISECONDS);
					
					Log.d(TAG, "ElyctisMRZController: StartCardMovementMoniter: Started CardMovementMoniter Thread success");
				}
				catch(Exception e)
				{
				  Log.d(TAG, "ElyctisMRZController: exception when trying to start CardMovementMoniter Thread: " + e.getLocalizedMessage());
				  e.printStackTrace();
				}
			}
			else
				Log.d(TAG, "ElyctisMRZController: StartCardMovementMoniter: CardMovementMoniter Thread already exists");		
		}
		catch(Exception e)
		{
			Log.d(TAG, "StartCardMovementMoniter: exception when trying to start card movement monitor: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Called from the card poll on each change to PRESENT. The caller ignores the boolean result.
	 */
	private boolean openSCard()
	{
		return ElyctisCard.getInstance(service.getApplication()).openCard();
	}
	
	
    /**
     * Runs only when the card side is open and the last poll saw a card. A null command gets a
     * failure with a hint, and a null response gets a failure with an empty bundle.
     */
    void executeEpassportRfCommand(int windowsTransferID, boolean prefer_protocol_t0_t1, byte[] cmd)
    {
    	if(isRFOpen && currentCardReaderState == PRESENT)
    	{
			if(cmd == null)
			{			
				sendMessageToClient(ServiceConstants.EPASS_CARD_COMMAND, ServiceConstants.RESULT_FAIL, "APDU command is null");		
				return;
			}
			
			byte[] response = ElyctisCard.getInstance().transmit(cmd);
			
			if(response == null)
			{
				returnEpassportCommandToClient(ServiceConstants.RESULT_FAIL, null);
				return;
			}
			
			returnEpassportCommandToClient(ServiceConstants.RESULT_OK, response);
    	}
    	else
    	{
			returnEpassportCommandToClient(ServiceConstants.RESULT_FAIL, null);
    	}
    }
	
	/**
	 * Splits the response into data and the final two status bytes. Example: a 5-byte response
	 * gives sw1 = byte 3, sw2 = byte 4 and data = bytes 0 to 2. A 2-byte response gives only sw1
	 * and sw2, and a 1-byte response gives an empty bundle.
	 */
	private void returnEpassportCommandToClient(int value, byte[] response_bytes)
	{
		Log.d(TAG, "returnEpassportCommandToClient: result - " + value);
		service.getPowerController().setAllOffModeAfterDelay();
		Message mgs = Message.obtain(null, ServiceConstants.EPASS_CARD_COMMAND, value, 0);
		Bundle mrzBundle = new Bundle();

		if(response_bytes != null && response_bytes.length > 1)
		{
			byte sw1 = response_bytes[response_bytes.length-2];
			byte sw2 = response_bytes[response_bytes.length-1];
			
			mrzBundle.putByte("sw1", sw1);
			mrzBundle.putByte("sw2", sw2);
					
			if(response_bytes.length > 2)
			{
				byte[] data = new byte[response_bytes.length -2];
				System.arraycopy(response_bytes, 0, data, 0, response_bytes.length - 2);
				mrzBundle.putByteArray("data", data);
			}
		}

		mgs.setData(mrzBundle);
		service.sendMessageToClient(mgs);
	}
		
	// With Client.	
	private void  sendMessageToClient(int command)
	{
		// Always sends RESULT_OK with an empty bundle.
		Log.d(TAG,"sendMessageToClient");
		Message mgs = Message.obtain(null, command, ServiceConstants.RESULT_OK, 0);
		Bundle mrzBundle = new Bundle();
		mgs.setData(mrzBundle);
		service.sendMessageToClient(mgs);
	}
		
	private void  sendMessageToClient(int command,int result)
	{
		Log.d(TAG,"sendMessageToClient");
		Message mgs = Message.obtain(null, command, result, 0);
		Bundle mrzBundle = new Bundle();
		mgs.setData(mrzBundle);
		service.sendMessageToClient(mgs);
	}

	/**
	 * Like the two-argument form, but it puts the reason in arg2.
	 */
	private void  sendMesageToClient(int command,int result, int reason)
	{
		Log.d(TAG,"sendStatusMesageToClient: sending command:" + command);
		Log.d(TAG,"sendStatusMesageToClient: sending result:" + result);
		Log.d(TAG,"sendStatusMesageToClient: sending reason:" + reason);
		
		Message mgs = Message.obtain(null, command, result, reason);
		Bundle mrzBundle = new Bundle();
		mgs.setData(mrzBundle);
		service.sendMessageToClient(mgs);
	}
	
	/**
	 * The hint is sent under MRZ_STATUS_STRING. With a null hint the message carries no data
	 * bundle.
	 */
	private void  sendMessageToClient(int command,int result,String hint)
	{
		String str = "sendMessageToClient:";

		str = str + "result= " + result;
        		
		if(hint!= null)
			str = str +" hint= "+hint;
        		
		Log.d(TAG, str);
		
		Message mgs = Message.obtain(null, command, result, 0);
		
		if(hint != null)
		{
			Bundle mrzBundle = new Bundle();
			mrzBundle.putString("MRZ_STATUS_STRING",hint);
			mgs.setData(mrzBundle);
		}
		service.sendMessageToClient(mgs);
	}

	/**
	 * changeType becomes the message's what: 35 comes from scanner presence and 37 from the card
	 * poll. The two bundle ints use the 0 to 2 state values.
	 */
	private void sendStatusChangeMessage(int prev, int current, int changeType)
	{
		Log.d(TAG, "Sending message to Client prev: " + prev + ", current: " + current + ", changeType: " + changeType);
		Message mgs = Message.obtain(null, changeType, ServiceConstants.RESULT_OK, 0);
		Bundle mrzBundle = new Bundle();

		mrzBundle.putInt("MRZ_PREVIOUS_STATUS",prev);
		mrzBundle.putInt("MRZ_CURRENT_STATUS",current);
        		        		
		mgs.setData(mrzBundle);

		if(changeType == 37)
			Log.d(TAG,"ePassport State Change detected");
		else 
			Log.d(TAG,"MRZ State Change detected");
		
		service.sendMessageToClient(mgs);
	}

	/**
	 * Sends READ_MRZ with the hint, the raw bytes, their ASCII text and the parsed string, which
	 * may be null when parsing failed.
	 */
	private void  sendResultsToClient(int result,String hint,byte [] rawData,String stringData, String parsedStringData)
	{
		Log.d(TAG,"sendResultsToClient");
		
		Message mgs = Message.obtain(null, ServiceConstants.READ_MRZ, result, 0);

		Bundle mrzBundle = new Bundle();
        		
		mrzBundle.putString("MRZ_STATUS_STRING",hint);
		mrzBundle.putByteArray("MRZ_DATA_RAW_BYTES",rawData);
		mrzBundle.putString("MRZ_DATA_RAW_STRING",stringData);
		mrzBundle.putString("MRZ_DATA_PARSED_STRING",parsedStringData);
        		
		mgs.setData(mrzBundle);
		service.sendMessageToClient(mgs);
	}
		
    /**
     * Only cancels the card poll. Unlike closeSCardReader, it leaves cardMonitor running and the
     * card states unchanged.
     */
    protected synchronized void  StopCardMovementMoniter()
    {
	   if(cardMovementMoniterThreadHandle != null){
	       cardMovementMoniterThreadHandle.cancel(true);
	       cardMovementMoniterThreadHandle = null;
	      
	       Log.d(TAG, "ElyctisMRZController: StopCardMovementMoniter: stopped card movement moniter thread");
	   }
	   else
		   Log.d(TAG, "ElyctisMRZController: StopCardMovementMoniter: nothing to stop");
     }

    /**
     * Right after execute, the client gets an intermediate hint. Otherwise it gets a plain
     * OPEN_MRZ OK. The flag is cleared either way, so only the first connection after execute gets
     * the hint.
     */
    public void OnDeviceConnected(char DeviceType, String VendorId, String ProductId)
    {
    	Log.d(TAG, "MRZ Device Connected. Device Type:"+DeviceType+" Vendor ID:"+VendorId+" Product ID:"+ProductId);
    	
    	if(executeCalled)
    		sendMessageToClient(ServiceConstants.OPEN_MRZ,ServiceConstants.RESULT_INTERMEDIATE,"MRZ reader ready: swipe a card");
    	else
    		sendMessageToClient(ServiceConstants.OPEN_MRZ);
    	
    	executeCalled = false;
    }
    
    /**
     * Reports OPEN_MRZ OK with an empty bundle, without reading or clearing executeCalled.
     */
    public void OnDeviceConnected() {
    	Log.d(TAG, "MRZ Device Connected");
    	sendMessageToClient(ServiceConstants.OPEN_MRZ);
    }

    public void OnDeviceDisconnected() {
    	Log.d(TAG, "MRZ Device Disconnected");
    	sendMessageToClient(ServiceConstants.CLOSE_MRZ);
    }

    /**
     * Closes the card through the card reader singleton, leaving isRFOpen and the card poll
     * untouched.
     */
    public  void closeSCard() {
           ElyctisCard.getInstance(service.getApplication()).closeCard();
    }
	
	
    //update functionality
    synchronized void updateFirmware(Context context, FirmwareUpdateListener update_listener)
	{
		// Refuses while the scanner or card side is open or an open is in progress. Otherwise it
		// finds the scanner and switches it to DFU mode, finds the device under the second vendor
		// id, and starts the update, reporting 16 and then 33 percent. It runs on the caller's
		// thread and holds this object's lock throughout.
		Log.d(TAG, "we are not inside the ElycticMRZController.java class inside the updatefirmware function");
		
		if(isMrzOpen==false && isRFOpen==false && isOpening()== false)
		{		
	    	Log.d(TAG, "we can now being the full process for a firmwareupdate");
	    	
	    	if(mUsbManager == null)
	    	{
	    		Log.e(TAG, "our usbManager is null so we will initialize it");
	    		mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
	    	}
	    	
	    	Log.d(TAG, "we are now creating an object of our ElycticUpdateTool class");
	    	elyctisUpdateTool = new ElyctisUpdateTool(mUsbManager, update_listener);
	    	final int scan_progress = 16;
	    	final int update_progress = 33;
	    	
	    	Log.d(TAG, "we are now going to check for our Elyctis Scanner Device");
	    	// This stage uses the scanner's vendor id. Only a device that isElyctisScannerDevice
	    	// accepts is switched to DFU mode before the 3-second pause.
	    	if(!GetFinalizedDevice(MRZ_VID))
	    	{
	    		Log.d(TAG, "our Elyctis Scanner device could not be found");
	    		update_listener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.FAILURE, 0, "Elyctis scanner device cannot be found, please restart app then retry.");
	    	}
	    	else
	    	{	
	    		update_listener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.IN_PROGRESS, scan_progress, "In progress...");
	    		
	    		Log.d(TAG, "we are now going to look for our Elyctis DFU device");
	        	if(!GetFinalizedDevice(MRZ_VID_TWO))
	        	{
	        		Log.d(TAG, "our DFU device could not be found");
	        		update_listener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.FAILURE, 0, "Elyctis DFU device cannot be found., please restart app then retry.");
	        	}
	        	else
	        	{
	        		update_listener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.IN_PROGRESS, update_progress, "In progress...");
	        		Log.d(TAG, "we are now going to call the root function which will update our firmware");
	        		elyctisUpdateTool.UpdateFirmware();
	        	}
	    	}
		}
		else
		{
			Log.d(TAG, "mrz is open and being used so we will return a failure and exit");
			update_listener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.FAILURE, 0, "Device is currently in use.");
		}
		
	}

    //get our final DFU device or exit if no device found
    private boolean GetFinalizedDevice(int VID_NEEDED)
    {
    	// Without permission, each of up to five tries waits 6 seconds, so this can block about 30
    	// seconds before returning false. When a device is found, it sets up the connection, may
    	// switch it to DFU mode, and pauses 3 seconds.
    	UsbDevice found_device = null;


    	log("ENTER FUNCTION -> GetFinalizedDevice()");
       	
       //Go get our device, trying up to five times
       	for(int z = 0; z < 5; z++)
       	{
       		found_device = GetUsbDevice(VID_NEEDED);
       		if(found_device != null)
       		{
       			// Any value of 5 or more ends the loop, so the first device found is kept.
       			z = 200; 
       		} 
       	}
       	
       	//safety measure
       	if(found_device == null)
       	{
       		return false;
       	}
       	
    	Log.d(TAG, "we captured a device back to use");
	
		elyctisUpdateTool.SetUsbDevice(found_device);
		
		//call setup usb connection... if false return it
		if(!elyctisUpdateTool.SetupUsbConnection())
		{
			log("EXIT FUNCTION -> GetFinalizedDevice()");	
			return false;
		}
		
		Log.d(TAG, "we were able to succesfully SETUPUSBCONNECTION to our device");
			
		//if we are on the mrz, call for the setdfumode
		if(isElyctisScannerDevice(found_device)) 
		{
			elyctisUpdateTool.EnterDeviceIntoDFUMode();
		}
		
		sleep(3000);
  		log("EXIT FUNCTION -> GetFinalizedDevice()");
  		
  		 return true;
    }
 
    //this function gets our device and requests permissions for use
    private UsbDevice GetUsbDevice(int VID_NEEDED)
    {
   	
    	// Takes the first device with the wanted vendor id, whatever its product id. Without
    	// permission, it requests it, waits 6 seconds and returns null if permission is still
    	// missing.
    	log("ENTER FUNCTION -> GetUsbDevice()");
		UsbDevice found_device = null;
		
	
		UsbManager usbManager = mUsbManager;
		HashMap<String, UsbDevice> deviceList =usbManager.getDeviceList();
	        
	    for (UsbDevice device : deviceList.values())
	    {    	
            if (device.getVendorId() == VID_NEEDED)
            {
            	Log.d(TAG, "we found a device which matches the vendor id");
            	found_device = device;
            	
		    	if(!usbManager.hasPermission(device))
		    	{
		    		Log.d(TAG, "we do not have permission so we are reequesting permissions");
		    		usbManager.requestPermission(device, mPermissionIntent);
		    		Log.d(TAG, "we will wait eight seconds for user to reply");
		    		sleep(6000);
		    		if(!usbManager.hasPermission(device))
		    		{
		    			Log.d(TAG, "user did NOT give us permission so we will exit");
		    			found_device = null;
		    			log("EXIT FUNCTION -> GetUsbDevice()");
		    			return found_device;
		    		}	    		
		    		Log.d(TAG, "we got the device so we will now return our device");
		    	}
		    	else
		    	{
		    		Log.d(TAG, "we already have permission so EXIT -> GetUsbDevice()");
		    		return found_device;
		    	}
		    	log("EXIT FUNCTION -> GetUsbDevice()");
		    	return found_device;
  	    	}
	    }

	    Log.d(TAG, "no device found.");
	    found_device = null;
	    log("EXIT FUNCTION -> GetUsbDevice()");
	    return found_device;
    }
    
    /**
     * Accepts only MRZ_VID with the scanner product id, so a scanner under MRZ_VID_OLD is not
     * switched to DFU mode.
     */
    private boolean isElyctisScannerDevice(UsbDevice attached_device)
    {
       return  (attached_device.getVendorId()  == MRZ_VID && attached_device.getProductId() == MRZ_PID_SCANNER);
    }
    
    private void log(String msg)
    {
		Log.e(TAG, msg);
    }
    
    /**
     * An interruption ends the wait early and is printed. The thread's interrupt status is left
     * cleared, as Thread.sleep clears it when it throws.
     */
    private void sleep(long milliseconds)
    {
    	try{Thread.sleep(milliseconds);}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Only logs. It never changes the controller's state, so attach, detach and permission results
     * have no effect beyond the log.
     */
    private class DeviceAttachedReceiver extends BroadcastReceiver
    {    	
		@Override
	    public  void onReceive(Context context, Intent intent) 
		{	    
	        Log.d(TAG, "DeviceAttachedReceiver");
	    
			boolean found = false;
	    			    	   
	        UsbDevice attached_device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	        final String action = intent.getAction();    
	        
	        // A missing EXTRA_DEVICE or an unsupported device makes the event ignored before the
	        // action is looked at.
	        if(attached_device !=null && isSupported(attached_device))
	        	found = true;    		
	               
	        if(found)
	        {
	        	String msg = String.format("DeviceAttachedReceiver::ElyctisMRZController - found: %s, Action: %s, Device VID: %s, Device PID: %s", String.valueOf(found), action, attached_device.getVendorId(), attached_device.getProductId());
	        	Log.d(TAG, msg);
	        
	        	if (mUsbManager == null)
		        	mUsbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
	        
	        	if (action.equals("com.zalrafen.usbeventreceiver.ACTION_USB_DEVICE_ATTACHED") || action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
	        	{														
	        		Log.d(TAG, "DeviceAttachedReceiver::ElyctisMRZController - Attached Valid Device");	        		
	        		
	        		if (!mUsbManager.hasPermission(attached_device))	        		
	        			Log.d(TAG, "DeviceAttachedReceiver::ElyctisMRZController - MRZ does not have permissions...");
	        		else
	        			Log.d(TAG, "DeviceAttachedReceiver::ElyctisMRZController - MRZ has permissions...");
	        		
	        		if (!mIsUSBbusInitialized)
	        			Log.d(TAG, "DeviceAttachedReceiver::ElyctisMRZController - USB bus not initialized yet...");
	        		else
	        			Log.d(TAG, "DeviceAttachedReceiver::ElyctisMRZController - MRZ is initialized!!!: " + attached_device.getDeviceName());
	        	}
	        	else if(action.equals(ACTION_USB_PERMISSION))
	        	{
	        		Log.d(TAG, "DeviceAttachedReceiver::ElyctisMRZController - Permissions");	        		
	        		// A missing EXTRA_PERMISSION_GRANTED counts as denied.
	        		if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
						Log.d(TAG, "DeviceAttachedReceiver::ElyctisMRZController - permission denied: Request Again");
	        		else if (action.equals(ACTION_USB_PERMISSION))					
						Log.d(TAG, "DeviceAttachedReceiver::ElyctisMRZController - permission has been granted");					         
	        	}
	        	else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED) || intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
	        		Log.d(TAG, "DeviceAttachedReceiver::ElyctisMRZController - Valid Device Detached....");	
	        	else	      	
					Log.d(TAG, "DeviceAttachedReceiver::ElyctisMRZController - ignoring invalid Action:" +  action);		           				              		
	        }
	        else
	        	Log.d(TAG, "DeviceAttachedReceiver::ElyctisMRZController - ignoring invalid device");	        		        
		}    	
    }
}
