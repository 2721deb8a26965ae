/*
 * Hands out one shared factory for card terminals and lists the USB readers it can reach. A caller
 * first passes an Android activity to SetParentActivity, which stores it statically and sets up
 * the USB manager and the permission helper. ListAllDevices then takes reader names from
 * ListDrives and pairs each name with its USB device and permission flag. terminals passes the
 * stored activity on to TerminalFactorySpiImpl, and every getInstance overload returns the same
 * default factory.
 */
package com.selnovel.smartcardio;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.selnovel.ccid.AthenaCCID;
import com.selnovel.ccid.TerminalFactorySpiImpl;
import com.selnovel.ccid.UsbDevicePermissions;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;


public final class TerminalFactory {
    public static final boolean useUsbPermissions = false;

    private static final String PROP_NAME = "javax.smartcardio.TerminalFactory.DefaultType";

    private static final String defaultType;
    private static final TerminalFactory defaultFactory;

    public static String getDefaultType()
    {
        return defaultType;
    }

    public static TerminalFactory getDefault()
    {
        return defaultFactory;
    }

    static
    {
        // This block runs once at class load, and the constructor call below also runs the
        // instance field initializers, including mCCID's getInstance call.
        defaultType = "AthenaCCID";
        defaultFactory = new TerminalFactory(new TerminalFactorySpiImpl(), NoneProvider.INSTANCE, "AthenaCCID");
    }

    /**
     * Static, so it is shared across instances and read by ListAllDevices and terminals; it stays
     * null until SetParentActivity receives an activity.
     */
    private static Object mParentActivity = null;

    /**
     * The same list is reused by every ListAllDevices call, which clears it first, so a list
     * returned earlier changes on the next call.
     */
    List<DeviceInfo> listAllDevices = new ArrayList<DeviceInfo>();

    private final TerminalFactorySpiImpl spi;
    private final Provider provider;
    private final String type;

    AthenaCCID mCCID = AthenaCCID.getInstance();
    UsbManager mUsbManager= null;
    /**
     * Set only by SetParentActivity with a non-null activity.
     */
    UsbDevicePermissions mDevicePermissions;

    private TerminalFactory(TerminalFactorySpiImpl spi, Provider provider, String type)
    {
        this.spi = spi;
        this.provider = provider;
        this.type = type;
    }

    public void SetParentActivity(Object iParentActivity)
    {
    	// Casting null is allowed, so a null activity only clears the stored activity and leaves
    	// the USB manager and the permission helper as they were.
    	Context myContext = (Context)iParentActivity;
        mParentActivity = iParentActivity;
        if(iParentActivity != null)
        {
        	mDevicePermissions = new UsbDevicePermissions( iParentActivity);
            mUsbManager = (UsbManager) myContext.getSystemService(Context.USB_SERVICE);
        }
    }

    public boolean DeviceIsSupported(UsbDevice oDevice)
    {
        boolean itsOk = false;
        if(oDevice != null)
        {
            int iVid = oDevice.getVendorId();
            // A device is accepted only when its vendor ID is one of these three values; a null
            // device gives false.
            if(iVid == 0x0DC3 || iVid == 0x24DC || iVid == 0x096E)
                itsOk = true;
        }
        return itsOk;
    }

    /**
     * The match comes back through oDevice[0], so the caller must pass an array of at least one
     * element; mUsbManager must already be set.
     */
    private Boolean FindDevice(String iName, UsbDevice[] oDevice)
    {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while(deviceIterator.hasNext())
        {
            UsbDevice device = deviceIterator.next();

            String[] separated = device.getDeviceName().split("/"); // devName[0]
            String[] separatedName = iName.split(" "); // name[0]

            int d1 = Integer.parseInt(separated[separated.length-2]);
            int d2 = Integer.parseInt(separated[separated.length-1]);

            int A1 = Integer.parseInt(separatedName[separatedName.length-3]);
            int A2 = Integer.parseInt(separatedName[separatedName.length-2]);

            // A device matches when its last two integers equal the reader name's last-but-two and
            // last-but-one integers; for example, 001/005 matches a name ending "1 5 0".
            if(d1 == A1 && d2 == A2)
            {
                oDevice[0] = device;
                return true;
            }
        }
        return false;
    }

    public List<DeviceInfo> ListAllDevices()
    {
        // The list is cleared even when nothing is added afterwards, so any earlier result is
        // emptied.
        listAllDevices.clear();
        String[] readerNames = AthenaCCID.ListDrives();
        if((readerNames != null)&&(mParentActivity!= null))
        {
            for(String readerName : readerNames)
            {
                UsbDevice[] oDevice = new UsbDevice[1];
                // Permission is checked for each name before the device lookup, even when no
                // device then matches.
                boolean haspermitions = mDevicePermissions.ReaderHasPermissions(readerName);
                // Names with no matching USB device are left out of the result.
                if(FindDevice(readerName,oDevice))
                {
                    UsbDevice dev = oDevice[0];
                    DeviceInfo oneDevice = new DeviceInfo( dev, readerName, haspermitions);
                    listAllDevices.add(oneDevice);
                }
            }
            // This branch returns the modifiable shared list itself; the other branch returns an
            // unmodifiable view of it.
            return listAllDevices;
        }
        return Collections.unmodifiableList(listAllDevices);
    }

    /**
     * Each getInstance overload ignores its arguments and returns the single default factory.
     */
    public static TerminalFactory getInstance(String type, Object params)
            throws NoSuchAlgorithmException
    {
        return defaultFactory;
    }

    public static TerminalFactory getInstance(String type, Object params, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException
    {
        return defaultFactory;
    }

    public static TerminalFactory getInstance(String type, Object params, Provider provider)
            throws NoSuchAlgorithmException
    {
        return defaultFactory;
    }

    /**
     * Returns the provider of this TerminalFactory object.
     *
     * @return the provider of this TerminalFactory object
     */
    public Provider getProvider()
    {
        return provider;
    }

    /**
     * Returns the type of this TerminalFactory object.
     *
     * @return the type of this TerminalFactory object
     */
    public String getType()
    {
        return type;
    }

    /**
     * Returns a CardTerminals object which may be used to enumerate the
     * connected card terminals.
     *
     * @return the card terminals
     */
    public CardTerminals terminals()
    {
        // Uses the statically stored activity, so SetParentActivity has to be called first; with
        // no activity set, null is passed.
        return spi.engineTerminals(mParentActivity);
    }

    public String toString()
    {
        return "TerminalFactory for type " + type + " from provider " + provider.getName();
    }

    /**
     * Provider named None with version 1.0, used as the default factory's provider.
     */
    private static final class NoneProvider extends Provider {

        private static final long serialVersionUID = 1L;

        static final Provider INSTANCE = new NoneProvider();

        private NoneProvider()
        {
            super("None", 1.0, "none");
        }

    }

    /**
     * Factory whose terminal set is always the empty NoneCardTerminals.
     */
    private static final class NoneFactorySpi extends TerminalFactorySpi {

        static final TerminalFactorySpi INSTANCE = new NoneFactorySpi();

        @Override
        public CardTerminals engineTerminals() {
            return NoneCardTerminals.INSTANCE;
        }

    }

    /**
     * Terminal set with no terminals: list returns an empty list, and waitForChange always throws
     * IllegalStateException.
     */
    private static final class NoneCardTerminals extends CardTerminals {

        static final CardTerminals INSTANCE = new NoneCardTerminals();
        
        public List<CardTerminal> list(CardTerminals.State state) throws CardException 
        {          
            // A null state is rejected even though the result would be empty anyway.
            if (state == null) 
            {
                throw new NullPointerException();
            }
            return Collections.emptyList();
        }

        @Override
        public boolean waitForChange(long timeout) throws CardException
        {
            throw new IllegalStateException("no terminals");
        }

    }
	
}
