/*
 * Bridges Java callers to a native library, "apducommand", which is loaded when the class is first
 * initialized. Public wrappers pass byte arrays and task codes straight to native methods. The UID
 * and ICC calls also store the returned array in the shared bResp field. The constructor registers
 * the instance in sharedata.actapdu. SaveAPDU writes a log string to external storage.
 */
package lib.apdu;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;

public  class apdu {
  
	/**
	 * Reader state codes, held in the static bState so that every instance shares one state.
	 */
	public static final byte _STATE_READER_NOT_CONNECTED	= 1;
	public static final byte _STATE_READER_CONNECTED	= 2;
	public static final byte _STATE_READER_READING 	= 3;
	public static final byte _STATE_NO_CTL 			= 4;
	
	final static byte _STATE_PIN_NOT_OK 	= 6;
	final static byte _STATE_PIN_OK 		= 7;
	
	public final static byte STATUS_OK 		= 1;
	public final static byte STATUS_NOT_OK 	= 0;
	
	
	final int GetPhoto 		= 1;
	final int GetBio 		= 2;
	final int GetSignature 	= 3;
	final int Getfp1 		= 4;
	final int Getfp2 		= 5;
	final int GetLog 		= 6;
	final int GetSAMID 		= 7;
	final int GetHWID 		= 8;
	
	/**
	 * Static fields, so a value set through one instance is seen by all instances.
	 */
	static byte bState;
	static byte bPIN;
	
	public final byte _ASYNC_INIT_SAM 			= 0;
	public final byte _ASYNC_READ_PHOTO 		= 1;
	public final byte _ASYNC_READ_BIO 			= 2;
	public final byte _ASYNC_VERIFY_PHOTO 		= 3;
	public final byte _ASYNC_READ_SIGNATURE  	= 4;
	public final byte _ASYNC_READ_PRIMARY_FP 	= 5; 
	public final byte _ASYNC_READ_SECONDARY_FP  = 6;
	public final byte _ASYNC_GEN_LOG 			= 7;
	public final byte _ASYNC_ACTIVATE 			= 7;
	private int mPort = 10000;
	 UsbEndpoint mEndpointIntr=null;
     UsbInterface mInterface=null ;
     UsbDeviceConnection  mConnection	;
     UsbEndpoint  mEndpointBulkOut	= null;
     UsbEndpoint  mEndpointBulkIn 	= null;
     UsbEndpoint  mEndpointInter 	= null;
	 private int fInit = 0;
	 private int fConnectSC = 1;
	 private int fReadingSC = 2;
	 private int fStandby = 3;
	 private int fSCReader_not_ready = 0;
	 private int fSCReader_ready = 1;
	 
	
	/**
	 * SAMKey reads all 48 PIN bytes (0..15, then 16..47) and fills all 32 Key bytes.
	 */
	private byte[] PIN = new byte[48];
	private byte[] Key = new byte[32];
	
	public byte[] fingerprint1 = new byte[500];
	public byte[] fingerprint2 = new byte[500];
	
	public byte[] Signature 	= new byte[1000];
	public byte[] foto 			= new byte[3000];	
	public byte[] SW1SW2 		= new byte[2];
	/**
	 * getuid and initicc replace this reference with the array returned by native code, so a
	 * caller holding an earlier bResp keeps the old array.
	 */
	public byte[] bResp			= new byte[255];
	public byte[] bioData		= new byte[300];
	public byte[] logdata		= new byte[300];
	public byte[] SAMID 		= new byte[25];
	public byte[] HWID 			= new byte[20];
	
	String APDUlog = "";
	
	final byte APDUInitSAM 		= 1;
	final byte APDUOpenICC 		= 2;
	final byte APDUAuthenticate = 3;
	final byte APDUGetPhoto 	= 4;
	final byte APDUGetBio 		= 5;
	final byte APDUVerifyPhoto 	= 6;
	final byte APDUGetSignature = 7;
	final byte APDUGetfp1 		= 8;
	final byte APDUGetfp2 		= 9;
	
	private final byte FAILED 		= 4;
	private final byte SUCCESS 		= 0;
	private final byte IS_TO_SAM 	= 1;
	private final byte IS_TO_PICC 	= 2;
	private final byte RECURSIVE 	= 3;
	
	private byte[] dbginfo = new byte[255];
	
	public int LenPhoto;
	public int bioDataLen;
	public int SigLen ;
	public int fp1Len;
	public int fp2Len; 
	public int LogLen;
	
	public int resLen; 
	public byte indexPrimary;
	public byte indexSecondary;
	public byte activation;
	private int bActivationStatus;
	ByteArrayInputStream imageStream;
	Bitmap resized, bm;

    Button  ReadSC;
    Button  SAM;
    Button OpenSC;
    Button Activate;
    Button buttonHWID;
    Button apdulog;
    Button CreateLog;
    public byte[] fp1template 	= new byte[500];
    public byte[] fp2template 	= new byte[500];
    
    public byte[] myfoto;
    
	String TAG = "apdu"; 
	int fSystem;
	
	public byte[] data_nik;
	public byte[] data_nama;
	public byte[] data_ttl;
	public byte[] data_agama;
	public byte[] data_alamat;
	public byte[] data_desa;
	public byte[] data_jk;
	public byte[] data_rtrw;
	public byte[] data_kawin;
	public byte[] data_kerja;
	public byte[] data_wn;
	public byte[] data_kabupaten;
	public byte[] data_provinsi;
	public byte[] data_darah;
	public byte[] data_camat;
	public byte[] data_berlaku;
	
    TextView  textViewToChange; 
    static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    
    private UsbManager gUsbManager;
    private UsbDevice mDevice;
    IntentFilter readerfilter;
    
    private ProgressBar progressBar;
 	Activity appAct;
 	View reading;
	
	/**
	 * Static command arrays shared by every instance, so changing an element changes it for all
	 * callers; the two identifier requests differ only in their final byte.
	 */
	static byte[] bSAMInit 			= new byte[]{(byte)0xfe, (byte)0xe0, (byte)0xfe, (byte)0xfe, (byte)0x30};
    static byte[] bReadPhoto 		= new byte[]{(byte)0xfe, (byte)0xE1, (byte)0xfe, (byte)0xfe, (byte)0x00}; 
    static byte[] bBioData 			= new byte[]{(byte)0xfe, (byte)0xE2, (byte)0xfe, (byte)0xfe, (byte)0x00};
    static byte[] bVerifyPhoto 		= new byte[]{(byte)0xfe, (byte)0xE3, (byte)0xfe, (byte)0xfe, (byte)0x00};
    static byte[] bReadSignature 	= new byte[]{(byte)0xfe, (byte)0xE4, (byte)0xfe, (byte)0xfe, (byte)0x00};
    static byte[] bSidikJariPrimer 	= new byte[]{(byte)0xfe, (byte)0xE5, (byte)0xfe, (byte)0xfe, (byte)0x00};
    static byte[] bSidikJariSekunder= new byte[]{(byte)0xfe, (byte)0xE6, (byte)0xfe, (byte)0xfe, (byte)0x00};
    static byte[] bGetData 			= new byte[]{(byte)0xfe, (byte)0xEF, (byte)0xfe, (byte)0xfe, (byte)0x00};
    static byte[] bActivateCard 	= new byte[]{(byte)0xfe, (byte)0xE7, (byte)0xfe, (byte)0xfe, (byte)0x00};
    static byte[] bGenerateLog		= new byte[] {(byte)0xfe,(byte)0xE8, (byte)0xfe, (byte)0xfe,(byte)0x08, (byte)0x01,(byte)0x02, (byte)0x03,(byte)0x04, (byte)0x05,(byte)0x06, (byte)0x07, (byte)0x08};
    static byte[] bGetSAMID 		= new byte[]{(byte)0xfe, (byte)0xE9, (byte)0xfe, (byte)0xfe, 0x01, 0x00};
    static byte[] bGetHWID 			= new byte[]{(byte)0xfe, (byte)0xE9, (byte)0xfe, (byte)0xfe, 0x01, 0x01,};
	
	
    /**
     * Only MEDIA_MOUNTED counts as writable; a read-only mount returns false here but true in
     * isExternalStorageReadable.
     */
    public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(state);
	}
	 
	/* Checks if external storage is available to read */
	public boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
	
	/**
	 * Writes apdulog to APDU_LOG_2.txt at the external storage root, and only when storage is
	 * mounted writable. An IOException is logged and not rethrown, so callers get no failure
	 * signal.
	 */
	public void SaveAPDU(String apdulog)	
	{
		Log.d(TAG, "SaveAPDU()");
		 
		File root = Environment.getExternalStorageDirectory();
		// dir is the storage root itself, so mkdir only runs if that root path is not a directory.
		File dir = new File (root.getAbsolutePath() + File.separator);
		if(!dir.isDirectory())
			dir.mkdir();
		 
		if (isExternalStorageWritable())
		{
		    try
		    {
		    	// Checked again after mkdir, so a root that still isn't a directory skips the
		    	// write through the catch block.
		    	if(!dir.isDirectory())
		    		throw new IOException("Unable to create directory. Maybe the SD card is mounted?");

		    	File file = new File(dir, "APDU_LOG_2.txt"); 
		        // FileWriter without an append flag truncates, so each call replaces the previous
		        // log; try-with-resources closes the writer even if write throws.
		        try (Writer writer = new BufferedWriter(new FileWriter(file))) {
		        	writer.write(apdulog);
		        }
		    } 
		    catch (IOException e) 
		    {
		    	log(" Unable to write to external storage.");
		    } 
		}
	}
	
	// The SAM key is the XOR of the two halves of the PIN block
	private void SAMKey()
	{
		// PCID gets only PIN bytes 0..15, and its upper 16 bytes stay zero. So Key[i] is
		// PIN[i]^PIN[16+i] for i < 16, and Key[i] equals PIN[16+i] for i from 16 to 31.
		byte[] PCID = new byte[32];
		byte[] Config = new byte[32];
		
		System.arraycopy(PIN, 0, PCID, 0, 16);	
		System.arraycopy(PIN, 16, Config, 0, Config.length);

		for (int i = 0; i < 32; i++)
			Key[i] = (byte) (PCID[i]^Config[i]);
	}
		
	/**
	 * Appends a newline and sends the text to logcat at debug level under TAG.
	 */
	private void log(String data)
	{
		String msg = data + "\n";
		Log.d(TAG, msg);
	}
	
	static { System.loadLibrary ("apducommand"); }
	/**
	 * Native entry points resolved from the loaded library; a missing symbol throws
	 * UnsatisfiedLinkError at call time.
	 */
	private native byte[] ExecuteCardProcess(byte[] command,byte outlen,char fid,byte what_to_do);
	private native void InitCardProcedure(byte task);
	private native boolean checkResponse(byte[] resp, byte what_to_check);
	private native boolean checkSW1SW2(byte[] resp,byte what_to_use);
	private native byte[] getDebugInfo();	
	public native void setcarduid(byte[] x ,int y);
	public native byte[] GetUID();
	
		
	/**
	 * Public pass-through so that code outside the class can reach the private native
	 * ExecuteCardProcess.
	 */
	public byte[] ExecuteProcess(byte[] command,byte outlen,char fid,byte what_to_do)
	{
			return ExecuteCardProcess( command, outlen, fid, what_to_do);
	}

	public void InitProcedure(byte task)
	{
		InitCardProcedure(task);
	}
	private native byte[] InitICC(byte[] uid);	 
	private   native void InitSAM(byte[] key);
	/**
	 * Reads a big-endian length of len bytes starting at data[sw]; len must be 0 to 4, and sw must
	 * not be negative, or arraycopy throws.
	 */
	private int GetResponseLength(byte[] data,byte sw,byte len)
	{
		byte[] value;
		value = new byte[4];
		
		// The bytes are right-aligned in the 4-byte buffer. Example: len 2 with data[sw]=0x01 and
		// data[sw+1]=0x2C gives {0,0,0x01,0x2C}.
		System.arraycopy(data, sw,value, value.length-len , len);
		
		// ByteBuffer defaults to big-endian, so the example buffer yields 0x012C = 300.
		int x  = ByteBuffer.wrap(value).getInt();
		
		return x;
	}

	public apdu(Activity act){
		appAct= act;
		// A static slot, so each new instance replaces the previous one there.
		sharedata.actapdu =this;	
	}
	 
	public void setuid(byte[] uid,int uidlen)
	{
		setcarduid(uid,uidlen);
	}
	/**
	 * Returns the native UID array and also keeps it in bResp.
	 */
	public  byte[] getuid()
	{
		bResp =GetUID();
		return  bResp;
	}
	/**
	 * Copies len bytes from u starting at offset into a new array for InitICC. A negative len
	 * throws NegativeArraySizeException, and a range past u's end throws
	 * IndexOutOfBoundsException.
	 */
	public byte[] initicc(byte[] u,int offset,int len )
	{
		byte[] uid; 
		uid = new byte[len];
		System.arraycopy(u, offset, uid, 0,len);
		bResp= InitICC(uid);
			return   bResp;
	}

}
