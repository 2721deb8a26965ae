/*
 * Keeps a static cache that maps reader names to weak references of CardTerminalImpl, shared by
 * every instance. It lists the readers from AthenaCCID.ListDrives, filtered by USB permission and
 * by a requested State. implGetTerminal reuses a cached terminal while the driver reports it
 * connected; otherwise it closes it through RemoveTerminal and builds a new one. waitForChange
 * polls each permitted reader with one-second slot waits and records every event in a ReaderState
 * held in stateMap. list reads those records to answer CARD_INSERTION and CARD_REMOVAL, so those
 * two states need an earlier waitForChange on the same instance.
 */
package com.selnovel.ccid;

import com.selnovel.smartcardio.CardException;
import com.selnovel.smartcardio.CardTerminal;
import com.selnovel.smartcardio.CardTerminals;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*****************************************************************

This class implements the reader's list. 
It allows the user to list reader names and states of the current readers.
*****************************************************************/
public final class CardTerminalsImpl extends CardTerminals {
	
	static AthenaCCID mCCID=AthenaCCID.getInstance();
	
	UsbDevicePermissions mDevicePermissions;
	
	/**
	 * Static, so each constructor call overwrites it, and terminals built afterwards receive the
	 * latest value.
	 */
	private static Object mParentActivity=null;

	CardTerminalsImpl(Object iParentActivity) 
	{
		mDevicePermissions = new UsbDevicePermissions(iParentActivity);
		mParentActivity = iParentActivity;
		// Created here, so the stateMap null checks in list and waitForChange do not fire for
		// objects built by this constructor.
		stateMap = new HashMap<String, ReaderState>();		
		
	}

	
	/**
	 * Removes the cache entry before closing the driver, so the entry is gone even if CloseDevice
	 * throws; any failure is wrapped in a CardException.
	 */
	public static void RemoveTerminal(String iReaderName, long driveHandle ) throws CardException
	{
	    	try 
	    	{
				AthenaCCID.appendLog("RemoveTerminal - Reader: ");
				AthenaCCID.appendLog(iReaderName);
				
				AthenaCCID.appendLog("RemoveTerminal - size before remove: ");
				AthenaCCID.appendLog(Long.toHexString(terminals.size()));
				
				terminals.remove(iReaderName);
				
				mCCID.CloseDevice(driveHandle);
				
				AthenaCCID.appendLog("RemoveTerminal - size post remove: ");
				AthenaCCID.appendLog(Long.toHexString(terminals.size()));

			} 
	    	catch (Throwable e) 
	    	{
			throw new CardException("RemoveTerminal failed: " + e.toString(), e);	    
	    	}
		
	}
	
	// Map to store the reader terminals
	private static final Map<String,Reference<CardTerminalImpl>> terminals =
			new HashMap<String,Reference<CardTerminalImpl>>();

	/**
	 * A weak reference may already be cleared when the terminal is no longer held elsewhere. That
	 * counts as not cached, and a new terminal is built, which runs the permission check and
	 * SetDevice again.
	 */
	private static CardTerminalImpl implGetTerminal(String name) throws CardException
	{
		CardTerminalImpl terminal = null;
		Reference<CardTerminalImpl> ref = terminals.get(name);
		long res = 0;
		
		if (ref != null) 
		{
		    terminal = ref.get();
		}
		if (null == terminal)
		{
			// Not matched. Add new terminal 
			AthenaCCID.appendLog("implGetTerminal - new  terminal");
		    terminal = new CardTerminalImpl(name, mParentActivity);
		    terminals.put(name, new WeakReference<CardTerminalImpl>(terminal));
		}
		else
		{
			// Device was already added to the list. check some status on it  
			try{

				AthenaCCID.appendLog("implGetTerminal - before SlotCardIsInserted");
				
				// driveHandle holds the same packed id as terminalId, set by SetIdFromName.
				res = mCCID.WasReaderDisconnected(terminal.driveHandle);
				
	    	   	if (res == 0 ) 
	    	   	{
	    	   		return terminal;
	        	}
			}
			catch (Throwable e) 
			{
				// a failed check is handled like a disconnected reader
			}
			// Any nonzero result or failed check closes the driver and builds a fresh terminal
			// under the same name. If rebuilding fails, the error is thrown.
			try{
				// Reader was disconnected: close the driver, clear the terminal from the list
				// and open it again
				RemoveTerminal(name,terminal.driveHandle);   
        		
        		AthenaCCID.appendLog("implGetTerminal - new  terminal post remove");
        		terminal = new CardTerminalImpl(terminal.getName(), mParentActivity);
			    terminals.put(terminal.getName(), new WeakReference<CardTerminalImpl>(terminal));
			    return terminal;
			}
			catch (Throwable ex) 
			{
				// the old terminal is closed and out of the map
				throw new CardException("implGetTerminal failed: " + ex.toString(), ex);
			}
		}
		
	return terminal;
	}

	/**
	 * Reads the cache only: it returns null for an unknown or collected name and neither checks
	 * for disconnection nor creates a terminal.
	 */
	public CardTerminal getTerminal(String name) {
		CardTerminalImpl terminal = null;
		Reference<CardTerminalImpl> ref = terminals.get(name);
		if (ref != null) {
		    terminal = ref.get();
		}
		return terminal;
	}
	
	public List<CardTerminal> list() throws CardException 
	{
		try {
		    return list(State.ALL);
		} catch(Throwable e) {
			throw new CardException(e.toString(), e);
		}		
	}
	
    
    
	@SuppressWarnings("ConstantConditions")
	public List<CardTerminal> list(State state) throws CardException {
		// Thrown before the try block, so a null state reaches the caller unwrapped.
		if (state == null) {
		    throw new NullPointerException();
		}
		
		try 
		{
			AthenaCCID.appendLog("List - IN");
		
			String[] readers = AthenaCCID.ListDrives();
			List<CardTerminal> list = new ArrayList<CardTerminal>();
	
			// A null reader array gives an empty list.
			if(readers != null)
			{
				if (stateMap == null) 
				{
				    if (state == State.CARD_INSERTION) 
				    {
				    	state = State.CARD_PRESENT;
				    } 
				    else if (state == State.CARD_REMOVAL) 
				    {
				    	state = State.CARD_ABSENT;
				    }
				}
				
		
				for (int i = 0; i < readers.length; i++) 
				{
				
					AthenaCCID.appendLog("List - Reader: ");
					AthenaCCID.appendLog(readers[i]);
					
					// Readers without permission are skipped before any terminal is built for
					// them.
					if ( mDevicePermissions.ReaderHasPermissions(readers[i]) != true )
					{
						
						AthenaCCID.appendLog("List - Reader: ");
						AthenaCCID.appendLog(readers[i]);
						AthenaCCID.appendLog("Has no permission and will not be added to the list");
					}
					else
					{
						// May build a new terminal or rebuild a disconnected one, so listing can
						// open devices.
						CardTerminal terminal = implGetTerminal(readers[i]);
						
						AthenaCCID.appendLog("List - Reader name from terminal: ");
						AthenaCCID.appendLog(terminal.getName());
						switch (state) 
						{
						    case ALL:
						    	AthenaCCID.appendLog("List - Case: ALL");
						    	list.add(terminal);
								break;
						    case CARD_PRESENT:
						    	AthenaCCID.appendLog("List - Case: CARD_PRESENT");
								if (terminal.isCardPresent()) 
								{
									AthenaCCID.appendLog("List - Terminal was added");
								    list.add(terminal);
								}
								else
								{
									AthenaCCID.appendLog("List - Terminal was NOT added");
								}
								break;
						    case CARD_ABSENT:
						    	AthenaCCID.appendLog("List - Case: CARD_ABSENT");
								if (terminal.isCardPresent() == false) 
								{
								    list.add(terminal);
								}
								break;
						    case CARD_INSERTION: 
						    {
						    	AthenaCCID.appendLog("List - Case: CARD_INSERTION");
								// Uses the record from the last waitForChange; a reader with no
								// record is not added.
								ReaderState rs = stateMap.get(readers[i]);
								if ((rs != null) && (rs.isInsertion())) 
								{
								    list.add(terminal);
								}
								break;
						    }
						    case CARD_REMOVAL:
						    {
						    	AthenaCCID.appendLog("List - Case: CARD_REMOVAL");
						    	ReaderState rs = stateMap.get(readers[i]);
						    	if ((rs != null) && (rs.isRemoval()) ) 
						    	{
						    		list.add(terminal);
						    	}
						    	break;
						    }
						    default:
						    	AthenaCCID.appendLog("List - Case: default");
						    	throw new CardException("Unknown state: " + state);
						}
					}
				}
		
				AthenaCCID.appendLog("List - Number of devices");
				AthenaCCID.appendLog(Long.toString(list.size()));
				
				AthenaCCID.appendLog("List - OUT");
				return Collections.unmodifiableList(list);
			}
			return Collections.unmodifiableList(list);
		} 
		catch(Throwable e)
		{
			throw new CardException(e.toString(), e);
		}
	}

	
	public void waitForChange() throws CardException
	{
		 // With zero, the polling loop below makes a single pass and returns.
		 waitForChange(0);
	}
	
	@SuppressWarnings("ConstantConditions")
	public synchronized boolean waitForChange(long msTimeout) throws CardException {
		if (msTimeout < 0) {
		    throw new IllegalArgumentException("Timeout must not be negative: " + msTimeout);
		}
		if (stateMap == null) 	
		{
		    stateMap = new HashMap<String, ReaderState>();
		    waitForChange(0);
		}
		
		try 
		{
		
			String[] readers = AthenaCCID.ListDrives();
			
			if(readers != null)
			{
				int n = readers.length;
				// Thrown inside the try block, so the caller receives it wrapped in a
				// CardException.
				if (n == 0) 
				{
				    throw new IllegalStateException("No terminals available");
				}
		
				int[] status = new int[n];
				ReaderState[] readerStates = new ReaderState[n];
		
				int len = readers.length; 
				for (int i = 0; i < len; i++) {
				    String name = readers[i];
				    ReaderState rs = stateMap.get(name);
				    if (rs == null) 
				    {
					rs = new ReaderState();
				    }
				    readerStates[i] = rs;
				    status[i] = rs.get();
				}
		
				// loop until there is a change
				boolean changed = false;
		
				while (!changed) 
				{
				    // Cleared on each pass and refilled only for permitted readers, so a reader
				    // that loses permission also loses its record.
				    stateMap.clear();
				    for (int i = 0; i < len; i++) 
				    {
				    	if(mDevicePermissions.ReaderHasPermissions(readers[i]) == true)
				    	{
					    	Long oCardEvent = new Long(0);
					    	CardTerminalImpl terminal = implGetTerminal(readers[i]);
					    	
				
							// Each reader waits up to 1000 with CARD_UNAWARE. A zero result marks
							// a change, but the event value is recorded either way.
							long res = mCCID.SlotWaitForCardEvent(terminal.terminalId, 1000, AthenaCCID.CARD_UNAWARE, oCardEvent);
								
							if (res == 0)
							{
								// one event detected
								changed = true;
							    
							}
				    
					    ReaderState rs = readerStates[i];
					    rs.update((int)oCardEvent.longValue());
					    stateMap.put(readers[i], rs);		    
				    	}
				    }
		
				    // Each pass subtracts 1000, however long the pass really took. With 2500 the
				    // value goes 1500, 500, -500, and the fourth pass breaks, unless a change ends
				    // the loop sooner.
				    if (msTimeout <= 0) 
				    {
						break;
				    } 
				    else 
				    {
						msTimeout -= 1000;
				    }
				}
				
				return changed;
			}
	
		} 
		catch (Throwable e) 
		{
			// Only the cause's text is kept here; the Throwable itself is not attached.
			throw new CardException("waitForChange() failed" + e.toString());
	    }
		
		// Reached only when ListDrives returns null.
		return false;

	}
	
  
	
	private Map<String, ReaderState> stateMap;

    /**
     * Holds the last two event values of one reader; update moves current into previous before
     * storing the new event.
     */
    private static class ReaderState {

	private int previous;
	private int current;

	/**
	 * 2 has bit 0 clear, so a reader seen for the first time counts as absent, and a first event
	 * with bit 0 set reads as an insertion.
	 */
	ReaderState() {
	    // start as card absent
	    previous = 2;
	    current = 2;
	}

	int get() {
	    return current;
	}

	void update(int event) {
	    previous = current;
	    current = event;
	}

	/**
	 * For example, from the initial state update(3) gives previous 2 (absent) and current 3
	 * (present), so this returns true and isRemoval returns false.
	 */
	boolean isInsertion() {
	    return (!present(previous)) && (present(current));
	}

	boolean isRemoval() {
	    return (present(previous)) && (!present(current));
	}

	// bit 0 marks a present card
	static boolean present(int state) {
	    return (state & 1) != 0; 
	}

    }

}
