/*
 * Wraps a native CCID smart-card library built on libusb behind one shared instance from
 * getInstance. Class initialization loads the library and tries to set up libusb, and it records
 * success in mLibraryInitialized, which EstablishLibusb and CloseLibusb later read and update.
 * Most public methods forward to a matching private native method and return a long status, where
 * ATHENACCID_S_SUCCESS (0) means success. SetDevice, CloseDevice and CloseLibusb also keep
 * mStartedDevices in step, so IsDeviceSet can answer from Java. ThrowCorrectError turns a failing
 * status into a CardException or CardNotPresentException with readable text.
 */
package com.selnovel.ccid;

import com.selnovel.smartcardio.CardException;
import com.selnovel.smartcardio.CardNotPresentException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class AthenaCCID {

	/**
	 * Protocol identifiers, each a distinct bit: T0 is 0x1, T1 is 0x2 and RAW is 0x10000.
	 */
	public static final long	SCARD_PROTOCOL_UNDEFINED	= 0x0000L;
	public static final long	SCARD_PROTOCOL_T0			= 0x0001L;
	public static final long	SCARD_PROTOCOL_T1			= 0x0002L;
	public static final long	SCARD_PROTOCOL_RAW			= 0x10000L;
	
	public static final long	TIMEOUT_INFINITE			= -1;
	public static final long	CARD_OUT					= 0L;
	public static final long	CARD_IN						= 1L;
	public static final long	CARD_UNAWARE				= 2L;

	/**
	 * Driver error codes run consecutively from 0x80000100 to 0x80000112. As long constants they
	 * are positive, unlike the sign-extended forms that ThrowCorrectError matches.
	 */
	public static final long	ATHENACCID_E_GENERAL_ERROR					= 0x80000100L;
	public static final long	ATHENACCID_E_NO_CCID_DEV_FOUND				= 0x80000101L;
	public static final long	ATHENACCID_E_WRONG_DEV_BUS_ADDRESS			= 0x80000102L;
	public static final long	ATHENACCID_E_STD_BAD_ALLOC					= 0x80000103L;
	public static final long	ATHENACCID_E_STD_FAILURE					= 0x80000104L;
	public static final long	ATHENACCID_E_STD_EXCEPTION					= 0x80000105L;
	public static final long	ATHENACCID_E_SET_HANDLE						= 0x80000106L;
	public static final long	ATHENACCID_E_SLOT_TIMEOUT					= 0x80000107L;
	public static final long	ATHENACCID_E_SLOT_ERROR						= 0x80000108L;
	public static final long	ATHENACCID_E_SLOT_NOT_FOUND					= 0x80000109L;
	public static final long	ATHENACCID_E_SLOT_EVENT_ERROR				= 0x8000010AL;
	public static final long	ATHENACCID_E_TRANSMIT_RETURN_BUFFER_TOO_SMALL = 0x8000010BL;
	public static final long	ATHENACCID_E_PROTOCOL_MISMATCH				= 0x8000010CL;
	public static final long	ATHENACCID_E_MEMORY_BUFFER_TOO_SMALL		= 0x8000010DL;
	public static final long	ATHENACCID_E_CARD_WAS_REMOVED				= 0x8000010EL;
	public static final long	ATHENACCID_E_DEV_ERROR_ACCESS				= 0x8000010FL;
	public static final long	ATHENACCID_E_NO_ATR							= 0x80000110L;
	public static final long	ATHENACCID_E_WAIT_FOR_CARD_CANCELLED 		= 0x80000111L;
	public static final long	ATHENACCID_E_CARD_POWER_ON_FAILED 			= 0x80000112L;
	public static final long    ATHENACCID_S_SUCCESS = 0L;
	
	private static final String	TAG							= "Athena.CCID";
	
	/**
	 * Lazily set by getInstance; the static block only resets it to null.
	 */
	private static AthenaCCID	instance					= null;
	/**
	 * True once native libusb setup has returned 0, until CloseLibusb runs. It stays false if the
	 * library failed to load.
	 */
	private static boolean		mLibraryInitialized			= false;
	/**
	 * appendLog writes only while this is true, and it starts false.
	 */
	private static boolean 		createLog					= false;
	
	/**
	 * Handles whose SetDevice call succeeded. Vector allows duplicates and compares by Long value,
	 * and the initial capacity of 100 is not a limit.
	 */
	public Vector<Long>	mStartedDevices = new Vector<Long>(100);

	// Loads the 'aseccid' native library and initializes libusb.
	static {
		// If loading fails, the UnsatisfiedLinkError is swallowed and the flag stays false; any
		// later native call then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("aseccid");
			// A nonzero result leaves the flag false, so EstablishLibusb will run the native setup
			// again.
			if (0 == nEstablishLibusb())
				mLibraryInitialized = true;
		} catch (UnsatisfiedLinkError ignore) {
			ignore.toString();
		}
		instance = null;
	}
	
	/**
	 * Never returns normally, because every path throws. It compares Long.toHexString of the code
	 * against fixed strings, so a negative libusb code such as -4 becomes "fffffffffffffffc".
	 * Driver codes are matched in sign-extended form: the int 0x80000100 widened to long gives
	 * "ffffffff80000100". The positive constant ATHENACCID_E_GENERAL_ERROR gives "80000100",
	 * matches nothing and reaches the final generic throw. iLine is prefixed with no separator.
	 */
	public static void ThrowCorrectError(long iError, String iLine) throws CardException,CardNotPresentException{

		if(Long.toHexString(iError).equals("fffffffffffffffc"))
			throw new CardException(iLine + "LIBUSB Device was removed (-4)");
		
		if(Long.toHexString(iError).equals("ffffffffffffffff"))
			throw new CardException(iLine + "LIBUSB IO error (-1)");
		
		if(Long.toHexString(iError).equals("fffffffffffffffe"))
			throw new CardException(iLine + "LIBUSB invalid parameter (-2)");
		
		if(Long.toHexString(iError).equals("fffffffffffffffd"))
			throw new CardException(iLine + "LIBUSB access error (-3)");
		
		if(Long.toHexString(iError).equals("fffffffffffffffb"))
			throw new CardException(iLine + "LIBUSB device not found (-5)");
		
		if(Long.toHexString(iError).equals("fffffffffffffffa"))
			throw new CardException(iLine + "LIBUSB device busy (-6)");
		
		if(Long.toHexString(iError).equals("fffffffffffffff9"))
			throw new CardException(iLine + "LIBUSB device timeout (-7)");
		
		if(Long.toHexString(iError).equals("fffffffffffffff8"))
			throw new CardException(iLine + "LIBUSB error overflow (-8)");
		
		if(Long.toHexString(iError).equals("fffffffffffffff7"))
			throw new CardException(iLine + "LIBUSB pipe error (-9)");
		
		if(Long.toHexString(iError).equals("fffffffffffffff6"))
			throw new CardException(iLine + "LIBUSB interrupted error (-10)");
		
		if(Long.toHexString(iError).equals("fffffffffffffff5"))
			throw new CardException(iLine + "LIBUSB error no memory (-11)");
		
		if(Long.toHexString(iError).equals("fffffffffffffff4"))
			throw new CardException(iLine + "LIBUSB not supported (-12)");
		
		if(Long.toHexString(iError).equals("ffffffffffffff9d"))
			throw new CardException(iLine + "LIBUSB general error (-99)");
		
		if(Long.toHexString(iError).equals("ffffffff80000100"))
			throw new CardException(iLine + "general error (0x80000100)");
		
		if(Long.toHexString(iError).equals("ffffffff80000101"))
			throw new CardException(iLine + "No CCID device was found (0x80000101)");
		
		if(Long.toHexString(iError).equals("ffffffff80000102"))
			throw new CardException(iLine + "Wrong device bus and address (0x80000102)");
		
		if(Long.toHexString(iError).equals("ffffffff80000103"))
			throw new CardException(iLine + "STD allocation error  (0x80000103)");
		
		if(Long.toHexString(iError).equals("ffffffff80000104"))
			throw new CardException(iLine + "STD general error (0x80000104)");
		
		if(Long.toHexString(iError).equals("ffffffff80000105"))
			throw new CardException(iLine + "STD general error (0x80000105)");
		
		if(Long.toHexString(iError).equals("ffffffff80000106"))
			throw new CardException(iLine + "Set handle failed (0x80000106)");
		
		if(Long.toHexString(iError).equals("ffffffff80000107"))
			throw new CardException(iLine + "Slot timeout error. Device is not responsive. (0x80000107)");
		
		if(Long.toHexString(iError).equals("ffffffff80000108"))
			throw new CardException(iLine + "STD general error (0x80000108)");
		
		if(Long.toHexString(iError).equals("ffffffff80000109"))
			throw new CardException(iLine + "Slot was not found. The device can not be found. (0x80000109)");
		
		if(Long.toHexString(iError).equals("ffffffff8000010a"))
			throw new CardException(iLine + "Slot event error (0x8000010A)");
		
		if(Long.toHexString(iError).equals("ffffffff8000010b"))
			throw new CardException(iLine + "Transmit return buffer too small (0x8000010B)");
		
		if(Long.toHexString(iError).equals("ffffffff8000010c"))
			throw new CardException(iLine + "Protocol mismatch error. Unknown protocol was passed to slot power on. (0x8000010C)");
		
		if(Long.toHexString(iError).equals("ffffffff8000010d"))
			throw new CardException(iLine + "Memory buffer too small (0x8000010D)");
		
		// Card removal is the only code mapped to CardNotPresentException, so callers can catch it
		// apart from other failures.
		if(Long.toHexString(iError).equals("ffffffff8000010e"))
			throw new CardNotPresentException(iLine + "Card was removed (0x8000010E)");
		
		if(Long.toHexString(iError).equals("ffffffff8000010f"))
			throw new CardException(iLine + "Device access failed (0x8000010F)");
		
		if(Long.toHexString(iError).equals("ffffffff80000110"))
			throw new CardException(iLine + "No ATR found (0x80000110)");
		
		if(Long.toHexString(iError).equals("ffffffff80000111"))
			throw new CardException(iLine + "Wait for card event was cancelled (0x80000111)");
		
		if(Long.toHexString(iError).equals("ffffffff80000112"))
			throw new CardException(iLine + "Failed to power on the card (0x80000112)");

		
		// Fallback for any unmatched code, including 0, which gives iLine + " 0x0".
		throw new CardException(iLine + " 0x" + Long.toHexString(iError));
		
	}
	
	/**
	 * Appends the text plus a line break to a fixed log file and creates the file on first use.
	 * The writer is reopened and closed on every call, and IOExceptions are printed rather than
	 * thrown.
	 */
	public static void appendLog(String text) {
		if (createLog) {
			File logFile = new File("/mnt/sdcard/AthenaTest.log");
			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				// true opens the file in append mode
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
						true));
				buf.append(text);
				buf.newLine();
				buf.flush();
				buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Protected, so outside code normally goes through getInstance, though subclasses and
	 * same-package code can still construct it.
	 */
	protected AthenaCCID() {
		// Exists only to defeat instantiation.
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AthenaCCID getInstance() {
		if (instance == null) {
			instance = new AthenaCCID();
		}
		return instance;
	}
	
	public final long GetCardStatus(long driveHandle){
		return nGetCardStatus(driveHandle);
	}
	
    public final long WasReaderDisconnected(long driveHandle){
		return nWasReaderDisconnected(driveHandle);
	}

	public final long TestCCID(int df, int bus, int address){
		return nTestCCID(df,bus,address);
	}

	/**
	 * Static, so it can be called without an instance.
	 */
	public static final String[] ListDrives(){
		return nListDrives();
	}
	
	/**
	 * Passes the command as a char array with an explicit length, together with a response array
	 * the caller supplies. The wrapper adds no checks of its own.
	 */
	public final long SlotTransmit(long  driveHandle,char[] iCommand, int iCommandLen,byte[] oResponse, Long oResponseLen){
		return nSlotTransmit(driveHandle,iCommand, iCommandLen,oResponse, oResponseLen);
	}
	
	public final boolean SlotCardIsInserted(long driveHandle){
		return nSlotCardIsInserted(driveHandle);
	}
	
	public final long SlotWaitForCardEvent(long iDriveHandle,long iTimeOut, long iEvent, Long oCardEvent){
		return nSlotWaitForCardEvent( iDriveHandle,iTimeOut,  iEvent,  oCardEvent);
	}
	
	/**
	 * The handle is dropped from mStartedDevices before the native close, whatever the result, so
	 * IsDeviceSet reports false even if closing fails. If SetDevice recorded the handle twice,
	 * only the first entry is removed.
	 */
	public final long CloseDevice(long driveHandle){	
		mStartedDevices.remove(new Long(driveHandle));
		return nCloseDevice(driveHandle);
	}
	
	public final long SlotPowerOn(long driveHandle, byte[] oATR, Long oAtrLen, long iPreferedProtocol,Long oActiveProtocol){
    	return nSlotPowerOn( driveHandle, oATR, oAtrLen, iPreferedProtocol,oActiveProtocol);
	}
	
	public final long SlotPowerOff(long driveHandle){
		return nSlotPowerOff(driveHandle);
	}
	
	
	/**
	 * Records driveHandle only when the native call returns success, so failed attempts never
	 * appear in mStartedDevices. A repeated successful call adds a duplicate entry.
	 */
	public final long SetDevice(int df, int bus, int address,int interfaceNumber,Long driveHandle){
		long res = nSetDevice(df,bus,address,interfaceNumber,driveHandle);
		
		if(res == ATHENACCID_S_SUCCESS)
			mStartedDevices.addElement(driveHandle);
		return res;
	}

	/**
	 * Once setup has succeeded, here or in the static block, this returns 0 without touching
	 * native code. A failing native result is returned unchanged and the flag stays false, so the
	 * next call tries again.
	 */
	public final long EstablishLibusb(){
		if (mLibraryInitialized == true)
			return 0;
		else {
			long ret = nEstablishLibusb();
			if (ret == 0) {
				mLibraryInitialized = true;
				return 0;
			}
			else
				mLibraryInitialized = false;
			return ret;
		}
	}	
	
	/**
	 * Tracked handles are forgotten whether or not libusb was initialized. The flag is cleared
	 * before the native shutdown, so even a failing result lets the next EstablishLibusb set
	 * libusb up again. Returns 0 when there was nothing to shut down.
	 */
	public final long CloseLibusb(){
		mStartedDevices.clear();
		if (mLibraryInitialized == true) {
			mLibraryInitialized = false;
			return nCloseLibusb();
		}
		return 0;
	}
	
	// ********  PUBLIC JAVA FUNCTIONS ABOVE (ATHENA CCID)******************** 

	// ********  NATIVE JAVA FUNCTIONS (CHILDREN OF THE LIBUSB)******************** 
    private final native long nCloseDevice(long driveHandle);
    private final native long nCloseLibusb();
    public final native String[] nTestListReaders();
    private final native long nTestCCID(int df, int bus, int address);
    private final native long nGetCardStatus(long driveHandle);
    private final native long nWasReaderDisconnected(long driveHandle);
    private static final native String[] nListDrives();
    private final native long nSlotTransmit(long  driveHandle,char[] iCommand, int iCommandLen,byte[] oResponse, Long oResponseLen);
    private final native long nSlotWaitForCardEvent(long iDriveHandle,long iTimeOut, long iEvent, Long oCardEvent);
    private final native boolean nSlotCardIsInserted(long driveHandle);
    private final native long nSlotPowerOn(long driveHandle, byte[] oATR, Long oAtrLen, long iPreferedProtocol,Long oActiveProtocol);
    private final native long nSlotPowerOff(long driveHandle);
    private static final native long nEstablishLibusb();
    private final native long nSetDevice(int df, int bus, int address,int interfaceNumber,Long driveHandle);
    // ********  NATIVE JAVA FUNCTIONS ABOVE (CHILDREN OF THE LIBUSB)******************** 

	public boolean IsDeviceSet(Long devHandle) {
		// Vector.contains compares with equals, so any Long holding the same value matches, not
		// only the object passed to SetDevice.
		if(mStartedDevices.contains(devHandle))
			return true;
		return false;
	}

}
