/*
 * Opens and manages a session with a fingerprint sensor through the PtAPI library, and subclasses
 * supply the message display. Callers run execute to set the NVM directory, then initializePtapi
 * to create the global library object, then openPtapiSession, which passes a serial DSN or each
 * enumerated USB/WBF device DSN to openPtapiSessionInternal. That method opens the connection,
 * reads sensor info, recovers from three error codes with an NVM-prefixed reopen, and applies the
 * session configuration. The protected fields hold the shared state, and cleanup closes the
 * connection before terminating the library.
 */
package com.zalrafen.authentec;

import android.content.Context;
import android.util.Log;

import com.upek.android.ptapi.PtConnectionAdvancedI;
import com.upek.android.ptapi.PtException;
import com.upek.android.ptapi.PtGlobal;
import com.upek.android.ptapi.struct.PtDeviceListItem;
import com.upek.android.ptapi.struct.PtInfo;
import com.upek.android.ptapi.struct.PtSessionCfgV5;

import java.io.File;

/**
 * Subclasses must implement displayMessage, which is the only path for user-facing errors in this
 * class.
 */
public abstract class AuthentecController {

    // DSN types to enumerate when not using the serial connection
    public static final String[] mDSN = new String[] {
            "usb,timeout=500", "wbf,timeout=500",
    };

    private static final String TAG = AuthentecController.class.getName();
    // non-zero selects the serial port connection
    public static int miUseSerialConnection = 0;

    // use real hardware connection
    public static final int miRunningOnRealHardware = 1;

    /**
     * Used instead of enumeration when the serial flag is non-zero.
     */
    public static final String msDSNSerial = "sio,port=COM1,speed=115200,timeout=2000";

    private Context mContext;

    public AuthentecController(Context context) {
        mContext = context;
    }


    /**
     * A null value means the library is not initialized; initializePtapi and terminatePtapi keep
     * this true.
     */
    protected PtGlobal  mPtGlobal       = null;
    /**
     * A null value means no connection is open, and closeSession restores it to null.
     */
    protected PtConnectionAdvancedI mConn = null;
    protected PtInfo    mSensorInfo     = null;
    /**
     * Set by execute and inserted as the nvmprefix when a sensor is reopened for recovery.
     */
    protected String    msNvmPath       = null;

    /**
     * Run this before opening a session so the recovery reopen has a directory to use.
     */
    protected void execute() {
        if (mContext!=null) {
            File aDir = mContext.getDir("tcstore", Context.MODE_PRIVATE);            
            if (aDir!=null) {
	            msNvmPath = aDir.getAbsolutePath();
            }
        }
    }
    
    public abstract void displayMessage(String string);

    /**
     * The connection is closed first because it was opened through mPtGlobal, which terminatePtapi
     * then discards.
     */
    protected void cleanup() {
        Log.d(TAG, "cleanup");
        closeSession();
        terminatePtapi();
    }

    /**
     * Returns true if the library was already initialized, initialized successfully, or reported
     * -1003. In the -1003 case mPtGlobal is kept, so later calls treat the library as initialized.
     */
    protected boolean initializePtapi() {
        Log.d(TAG, "initializePtapi");
        boolean result = true;
    
        if (mPtGlobal == null) {
            mPtGlobal = new PtGlobal();
            try {
                mPtGlobal.initialize();
            } catch (UnsatisfiedLinkError e) {
                // Thrown when the native library is missing; clearing the field lets a later call
                // retry.
                displayMessage("libjniPtapi.so not loaded");
                mPtGlobal = null;
                result = false;
            } catch (PtException e) {
                // error -1003 is ignored
                String message = e.getMessage();
                // The check matches the message text rather than calling getCode.
                if (message.contains("error(-1003)")){
                    Log.w(TAG, "initializePtapi - ignoring "+message);
                } else {
                    Log.w(TAG, "initializePtapi - "+message);
                    displayMessage(e.getMessage());
                    // Cleared as above, so a later call initializes again.
                    mPtGlobal = null;
                    result = false;
                }
            }
        } else {
            Log.d(TAG,"initializePtapi - already initialized!");
        }
    
        return result;
    }

    protected void terminatePtapi() {
        Log.d(TAG,"terminatePtapi");
    
        try {
            if (mPtGlobal!=null) {
                mPtGlobal.terminate();
            }
        } catch (PtException e) {
            // ignored
        } catch (Exception e) {
            Log.w(TAG,"terminatePtapi exception - "+ e);
        }
        // Cleared even when terminate throws, so the next initializePtapi builds a fresh object.
        mPtGlobal = null;
    }

    /**
     * Requires an open mConn; it reads the version 5 config, changes it, and writes it back. The
     * OR keeps the existing callback bits.
     */
    protected void configureOpenedDevice() throws PtException {
        // session configuration version 5
        PtSessionCfgV5 pPtSessionCfg = (PtSessionCfgV5) mConn.getSessionCfgEx((short) 5);
        // sensor handle security mode (none)
        pPtSessionCfg.sensorSecurityMode = 0;
        // enable additional callback level flag
        pPtSessionCfg.callbackLevel |= 0x40000;
        // apply session configuration
        mConn.setSessionCfgEx((short) 5, pPtSessionCfg);
    }

    /**
     * An existing mConn is reused, so DSNString is opened only when no connection is held. On
     * return the connection is configured and mSensorInfo is filled; otherwise a PtException
     * propagates.
     */
    protected void openPtapiSessionInternal(String DSNString) throws PtException{
        if (mConn == null) {
            // open connection to the sensor
            mConn = (PtConnectionAdvancedI)mPtGlobal.open(DSNString);

            Log.d(TAG,"openPtapiSessionInternal: creating new connection to sensor");
        } else {
            Log.d(TAG,"openPtapiSessionInternal: using existing connection to sensor");
        }

        try {
            // test sensor status
            mSensorInfo = mConn.info();

        } catch(PtException e) {
            // handle exception
            Log.d(TAG, "openPtapiSessionInternal: error initializing sensor:"+e.getCode());
            // Only these three codes lead to a reopen with an NVM prefix; every other failure from
            // info() closes the connection and is rethrown, so the next device gets its own.
            if ( e.getCode() == -1118 || e.getCode() == -1102 || e.getCode() == -1086 ) {
                // recoverable sensor state - retry with an NVM path
                String temp = DSNString +",nvmprefix="+msNvmPath+"/";     //nvmpath for device
                // The old connection is closed before reopening, so only one handle is held. With
                // msNvmPath "/d" the DSN gains ",nvmprefix=/d/".
                mConn.close();
                mConn = null;
                
                // re-open device with nvmpath
                mConn = (PtConnectionAdvancedI)mPtGlobal.open(temp);
                // If the reopened sensor still fails info or configuration, the fallback formats
                // internal NVM and reopens a second time.
                try {
                    mSensorInfo = mConn.info();
                    configureOpenedDevice();
                    return;
                } catch(PtException e2) {

                    // Exceptions thrown from this block reach the caller directly.
                    mConn.formatInternalNVM(0, null, null);
                    // close & re-open device after formatting
                    mConn.close();
                    mConn = null;
                    // re-open device with nvmpath
                    mConn = (PtConnectionAdvancedI)mPtGlobal.open(temp);
                    // test sensor status (it should not fail)
                    mSensorInfo = mConn.info();

                    // Calibration runs only when bit 0x20000000 of sensorType is clear, and info
                    // is read again afterwards.
                    if ((mSensorInfo.sensorType & 0x20000000) == 0) {
                        // calibrate controller
                        mConn.calibrate(2);
                        mSensorInfo = mConn.info();
                    }
                }
            } else {
                // re-throw exception 
                closeSession();
                throw e;
            }
        }
        // Reached after the first info call succeeds or after the format fallback; the earlier
        // return at 149 has already configured the device.
        configureOpenedDevice();
    }
    
    /**
     * Returns false after an enumeration failure or a failed open. When no device is found, result
     * stays true.
     */
    protected boolean openPtapiSession() {
        Log.d(TAG, "openPtapiSession");
        boolean result = true;
    
        PtDeviceListItem[] devices;
        if (mConn != null) {
            Log.d(TAG,"openPtapiSession - may be already initialized!");
        }

        PtException error = null;
        if (miUseSerialConnection!=0) {
            try {
                openPtapiSessionInternal(msDSNSerial);
                Log.d(TAG,"openPtapiSessionInternal - success");
                return result;
            } catch (PtException e) {
                Log.d(TAG,"openPtapiSessionInternal - "+e.getMessage());
                error = e;
            }
        } else {
            Log.d(TAG, "openPtapiSession - mDSN.length: "+mDSN.length);
            for(int j=0; j < mDSN.length; j++) {
                try {
                    // Requires mPtGlobal to be initialized by initializePtapi.
                    devices = mPtGlobal.enumerateDevices(mDSN[j]);
                } catch (PtException e) {
                    // error -1004 skips this DSN type
                    Log.d(TAG,"openPtapiSession - enumerateDevices "+e.getMessage());
                    // Only -1004 moves on to the next DSN type; any other PtException ends the
                    // whole search.
                    if (e.getCode()==-1004) {
                        continue;
                    }
                    displayMessage("Enumeration failed - " + e.getMessage());
                    result = false;
                    return result;
                } catch (Exception e) {
                    Log.e(TAG,"openPtapiSession - enumerateDevices "+e.getMessage());
                    e.printStackTrace();
                    // Other exceptions return false without calling displayMessage.
                    return false;
                }

                // enumeration succeeded - list known devices and try to open them all
                for(int i=0; i< devices.length; i++) {
                    String DSNString = devices[i].dsnSubString;
                    Log.d(TAG, "openPtapiSession - dsn: "+DSNString);
                    try {
                        openPtapiSessionInternal(DSNString);
                        Log.d(TAG,"openPtapiSession - success");
                        return result;
                    } catch (PtException e) {
                        error = e;
                    }
                }
            }
        }
        // A null error means no open was attempted, because every enumeration was empty or
        // skipped.
        if (error==null) {
            Log.d(TAG,"openPtapiSession - no device found");
            displayMessage("No device found" );
        } else {
            displayMessage("Error during device opening - " + error.getMessage() );
            result = false;
        }
        return result;
    }
    
    /**
     * Safe to call repeatedly, since a close error is ignored and the field is still cleared.
     */
    protected void closeSession() {
        if (mConn != null) {
            try {
                mConn.close();
            } catch (PtException e) {
                // ignored
            }
            mConn = null;
        }
    }
    
    
}
