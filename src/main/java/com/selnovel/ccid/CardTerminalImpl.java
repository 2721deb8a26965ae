/*
 * Represents one reader whose name ends in three space-separated numbers: bus, address and
 * interface number. The constructor packs those numbers into one id, which serves as both the
 * driver handle and the terminal id. It then asks the USB permission helper whether the reader may
 * be used and, if so, registers the descriptor and numbers with the shared AthenaCCID instance
 * through SetDevice. connect reads the card status by terminal id, then creates a CardImpl, reuses
 * the existing one when its protocol matches, or replaces it when it is no longer valid.
 * isCardPresent and the wait methods forward to slot calls keyed by terminalId.
 */
package com.selnovel.ccid;

import com.selnovel.smartcardio.Card;
import com.selnovel.smartcardio.CardException;
import com.selnovel.smartcardio.CardNotPresentException;
import com.selnovel.smartcardio.CardPermission;
import com.selnovel.smartcardio.CardTerminal;

/*****************************************************************

This class implements a particular reader.
It allows the user to connect to the card in the reader and to wait for card events.
*****************************************************************/

public final class CardTerminalImpl extends CardTerminal {

/**
 * Set only by GetDevicePermissions. connect creates or reuses a card only while it is true;
 * otherwise it returns the card field unchanged, which is null unless a card was made earlier.
 */
public boolean PermissionGranted;

/** name of the terminal */
final String name;
// Varibale to store handle for the driver

public Long driveHandle;

/**
 * Descriptor from the permission helper, handed to SetDevice; assigned only when permission is
 * granted.
 */
int fd;



/**
 * Numeric reader-name tokens used for SetDevice; the s-prefixed fields keep the same tokens as
 * text.
 */
private int iBus;
private int iAddress;
private int iInterNum;
private String sBus;
private String sAddress;
private String sInterNum;


// id built from bus, address and interface number of the reader
long terminalId;

// card status values
private final long IccPresentActive = 0x00;
/**
 * connect compares the driver status against these two values; any other value passes through as a
 * present card.
 */
private final long IccPresentInactive = 0x01;
private final long IccNotPresent = 0x02;

/** card */
public CardImpl card;

AthenaCCID mCCID;


private boolean deviceIsOpen = false;
private boolean deviceIsPermitted = false;


Object mParentActivity;

	
// The class reads the device name and tries handle to it to get the status.
@SuppressWarnings("ConstantConditions")
public CardTerminalImpl(String iReaderName, Object parentActivity) throws CardException 
{

	PermissionGranted = false;
	 mCCID = AthenaCCID.getInstance();
	 driveHandle = new Long(0);
	 card = null;
	 // Get the numbers from the reader name
	 terminalId = 0;
	 // Must run before GetDevicePermissions, because SetDevice reads iBus, iAddress, iInterNum and
	 // driveHandle, which this call fills in.
	 terminalId = SetIdFromName(iReaderName);
	 
	 
	 name = iReaderName;
	 
	 AthenaCCID.appendLog("CardTerminalImpl - Device: ");
	 AthenaCCID.appendLog(name);
	 AthenaCCID.appendLog(" In CardTerminalImpl");
	
	mParentActivity = parentActivity;

	// Assigned before GetDevicePermissions, which uses it at once; a failing SetDevice makes the
	// constructor throw CardException.
	mDevicePermissions = new UsbDevicePermissions(parentActivity);
	GetDevicePermissions(iReaderName);

	}
	
	
	/**
	 * Splits on single spaces and reads the last three tokens. Fewer than three tokens throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric token throws NumberFormatException. For
	 * "Reader 1 5 0" the id is 1*65536 + 5*256 + 0 = 66816. Ids stay distinct only while address
	 * and interface number are below 256. As side effects it also sets driveHandle and terminalId.
	 */
	private long SetIdFromName(String iReaderName)
	{
		long id;
			String delims = "[ ]";
			String[] tokens = iReaderName.split(delims);
			iBus = Integer.parseInt(tokens[tokens.length - 3]);  
		    sBus = tokens[tokens.length - 3];
			iAddress = Integer.parseInt(tokens[tokens.length - 2]);  
			sAddress = tokens[tokens.length - 2];
			iInterNum = Integer.parseInt(tokens[tokens.length - 1]);  
			sInterNum = tokens[tokens.length - 1];
			
		     id =  iBus * ( 256 *  256 ) + iAddress * ( 256 ) + iInterNum;
		     driveHandle = id;
		     terminalId = id;
		return id;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * @function GetDevicePermissions
	 * @description Check premissions for a  given device name
	 * @param iReaderName the name of the reader to check
	 */
	@SuppressWarnings("ConstantConditions")
	public void GetDevicePermissions(String iReaderName) throws CardException
	{
		

	
		// Without permission only the flag is cleared: fd is not read, SetDevice is not called and
		// deviceIsOpen keeps its value.
		if(mDevicePermissions.ReaderHasPermissions(iReaderName) == true)
		{
			AthenaCCID.appendLog("CardTerminalImpl - - Device: ");
			AthenaCCID.appendLog(name);
			AthenaCCID.appendLog(" has permissions");
			
			PermissionGranted = true;
			fd = mDevicePermissions.GetReaderFd(iReaderName);

			long res = 	mCCID.SetDevice(fd,  iBus, iAddress, iInterNum, driveHandle);
			AthenaCCID.appendLog("CardTerminalImpl - SetDevice res =0x");
			AthenaCCID.appendLog(Long.toHexString(res));
			
			// Any nonzero driver code counts as failure and becomes a CardException.
			if(res != 0)
			{
				deviceIsOpen = false;
				throw new CardException("SetDevice failed");
			}
			AthenaCCID.appendLog("CardTerminalImpl - SetDevice==ATHENACCID_S_SUCCESS");
			deviceIsOpen = true;
		}
		else
		{
			PermissionGranted = false;
		}
		 
	}
	
    UsbDevicePermissions mDevicePermissions;

    public String getName() {
	return name;
    }

    @SuppressWarnings("ConstantConditions")
	public synchronized Card connect(String iProtocol) throws CardException, CardNotPresentException
    {
    	CardImpl res;
    	long iCardStatus;
		AthenaCCID.appendLog("Card connect - IN");
    	// The status is read before the security check, so a missing card throws
    	// CardNotPresentException even when the permission check would fail.
    	iCardStatus = mCCID.GetCardStatus(terminalId);
		if ( iCardStatus == IccNotPresent )
		{
			throw new CardNotPresentException("CardTerminal Connect failed - Card was removed");
		}
    	
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new CardPermission(name, "connect"));
        }
      
	    if(PermissionGranted == true )
	    {
	    	// An existing card on an inactive slot is disconnected first, but the field keeps the
	    	// object, so the isValid check below still decides whether it is reused or replaced.
	    	if(iCardStatus == IccPresentInactive && card != null )
	    	{
		    	card.disconnect(false);
	    	}
	    	
	    	
	    	if(card == null)
	    	{
				try 
				{
					card = new CardImpl(this, iProtocol);
					res = card; 				
			    }
			    catch (CardNotPresentException e) 
				{
					// Rewrapping keeps the exception subtype, so callers can still tell a missing
					// card from other errors.
					throw new CardNotPresentException(e);
			    }	
			    catch (CardException e) 
				{
					throw new CardException(e);
			    }
	    	}
	    	else
	    	{
	    		AthenaCCID.appendLog("Card connect - IN PermissionGranted" );
	    		
	    		if(card.isValid())
					    {
							AthenaCCID.appendLog("Card connect - Card is valid" );
						    String cardProtocol = card.getProtocol();
			
						    // "*" accepts whatever protocol the card already uses; otherwise the
						    // names must match, ignoring case.
						    if (iProtocol.equals("*") || iProtocol.equalsIgnoreCase(cardProtocol)) 
							    {
							    	AthenaCCID.appendLog("Card connect - Card protocol valid return card" );
			
							    	res = card; 
							    } 
						    else 
							    {
			
									throw new CardException("Cannot connect using " + iProtocol +
													", connection already established using " +
													cardProtocol);
							    }
					    }
						else
						{
							// A card that is no longer valid is replaced by a fresh CardImpl
							// opened with the requested protocol.
							deviceIsPermitted = true;
							
							try 
							{
								card = new CardImpl(this, iProtocol);
								res = card; 	
						    }
						    catch (CardNotPresentException e) 
							{
								throw new CardNotPresentException(e);
						    }	
						    catch (CardException e) 
							{
								throw new CardException(e);
						    }
						}
	    	}

	
	    }
		else
		{
			deviceIsPermitted = false;
			AthenaCCID.appendLog("Card connect - OUT");
			res = card; 
		}
	    
	    
	    
	    return res;
    }

	/**
	 * Any Throwable from the driver, including runtime errors, reaches the caller as a
	 * CardException.
	 */
	public boolean isCardPresent() throws CardException 
	{
	    try 
		{		
	    	return mCCID.SlotCardIsInserted(terminalId);	    	
		} 
	    catch (Throwable e) 
	    {
	    	throw new CardException("IsCardPresent error: " + e.toString(), e);
	    }
	}

	private boolean waitForCard(boolean present, long timeout) 	throws CardException 
	{
		long iEvent;
		
		Long oCardEvent = new Long(0);

		// Checked before the try block, so this IllegalArgumentException is not wrapped in a
		// CardException.
		if (timeout < 0) 
	    {
	    	throw new IllegalArgumentException("timeout must not be negative");
	    }
	    // Zero means wait without a limit. Any positive value is passed to the driver unchanged.
	    if (timeout == 0L) 
	    {
	    	// wait without limit
	    	timeout = AthenaCCID.TIMEOUT_INFINITE;
	    }
	    // A wait for presence listens for CARD_IN, and a wait for absence listens for CARD_OUT.
	    if(present == true)
	    {
	    	iEvent = AthenaCCID.CARD_IN;
	    }
	    else
	    {
	    	iEvent = AthenaCCID.CARD_OUT;
	    }

		try 
	    {
			// This returns true, false when the timeout passes first, or throws. The
			// CardExceptions thrown inside are caught below and wrapped again.
			long res = 	mCCID.SlotWaitForCardEvent(terminalId, timeout, iEvent, oCardEvent);
			
			AthenaCCID.appendLog("\nSlotWaitForCardEvent res = 0x");
			AthenaCCID.appendLog(Long.toHexString(res));
			
		    // The slot timeout (0x80000107, sign-extended from 32 bits as every driver code) means
		    // no card event before the timeout; every other nonzero code is a generic failure.
		    if ((int) res == (int) AthenaCCID.ATHENACCID_E_SLOT_TIMEOUT) 
		    {
		    	return false;
		    } 
		    else if(res == 0) 
		    {
				return true;
		    } 
		    else 
		    {
		    	throw new CardException("waitForCard() failed");
		    }
	    } 
		catch (Throwable e) 
		{
			throw new CardException("waitForCard() failed: " + e.toString(), e);
	    }
	}

    // javax.smartcardio.CardTerminal

    public boolean waitForCardPresent(long timeout) throws CardException {
	return waitForCard(true, timeout);
    }

    public boolean waitForCardAbsent(long timeout) throws CardException {
	return waitForCard(false, timeout);
    }

    public String toString() { return "PC/SC terminal " + name; }

}
