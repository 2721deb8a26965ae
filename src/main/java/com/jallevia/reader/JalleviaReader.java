/*
 * Finds a PC/SC terminal through javax.smartcardio whose name contains readerName, ignoring case.
 * It then opens either a card connection or a direct connection to the reader and sends APDUs or
 * control commands over it. open() sets terminal, while connectNfcDevice or connectWithoutCard
 * sets card and channel and records which mode was used. The exchange, ATR and control methods
 * need that connection, and close() or disconnectNfcDevice() ends it; the card-presence methods
 * need only open().
 */
package com.jallevia.reader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jallevia.reader.handler.exception.NFCReaderException;
import com.jallevia.utils.ByteUtils;

import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class JalleviaReader {

    private static final String TAG = "JalleviaReader";

    private static final String[] READER_NAME_STRINGS_DE_620 = {"Jallevia","DE-620", "Contactless", "Reader"};
    private static final String[] READER_NAME_STRINGS_DE_ABCM = {"Jallevia","DE-ABCM", "Combi"};


	private CardTerminal terminal = null;	
	private CardChannel channel = null;
	private Card card = null;
    private String name;
    private boolean isConnectedWithoutCard;
    private Context context;
    private Intent intent;

    private String readerName;
	
	public JalleviaReader(String readerName){
        this.readerName = readerName;
	}

    public JalleviaReader(String readerName, Context context, Intent intent){
        this.readerName = readerName;
        this.context = context;
        this.intent = intent;
    }
	
	/**
	 * Each step sits in its own try and swallows every exception, so a null channel or a failed
	 * close does not stop the disconnect, and a call before connecting does nothing. A card
	 * connection is reset on disconnect; a direct one is not.
	 */
	public void close() throws NFCReaderException {
        try { channel.close(); } catch (Exception e) {}
        try { if (isConnectedWithoutCard) card.disconnect(false); else card.disconnect(true); } catch (Exception e) {}
	}

    public void connectNfcDevice() throws NFCReaderException {
        try {
            // The * protocol lets the terminal choose any protocol the card supports; the
            // CardException cause is dropped from the thrown exception.
            card = terminal.connect("*");
            channel = card.getBasicChannel();
            isConnectedWithoutCard = false;
        } catch (CardException e) {
            throw new NFCReaderException("Failed to get device connection " );
        }
    }

    public void connectWithoutCard() throws NFCReaderException {
        try {
            // DIRECT connects to the reader even with no card in the field, and it is the only
            // mode in which transmitControlCommand sends anything.
            card = terminal.connect("DIRECT");
            channel = card.getBasicChannel();
            isConnectedWithoutCard = true;
        } catch (CardException e) {
            throw new NFCReaderException("Failed to get device connection " );
        }
    }

    public String getName() throws NFCReaderException {
        // name is set only when a terminal lookup succeeds, so this returns "Not available" until
        // open() or isAvailable() has found one.
        return (name!=null)?name:"Not available";
    }

    public boolean isAvailable() throws NFCReaderException {
        try {
            // Runs a fresh lookup on each call and updates name on a match, but leaves the
            // terminal field unchanged.
            return getJalleviaTerminal() != null;
        } catch (NFCReaderException e) {
            // getJalleviaTerminal throws when no terminal matches
            return false;
        }
    }

    public void open() throws NFCReaderException {
        // Throws if no terminal matches. The terminal == null check below therefore never
        // triggers, because getJalleviaTerminal throws instead of returning null.
        terminal = getJalleviaTerminal();
        if (terminal == null) {
            throw new NFCReaderException("Omnikey Reader not found");
        }
    }

	private CardTerminal getJalleviaTerminal() throws NFCReaderException {
        CardTerminal terminal = null;

        try {
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> terminals = factory.terminals().list();

            if (terminals!=null && terminals.size()==0)
                terminals = null;

            if (terminals == null || terminals.size() == 0) {
                throw new NFCReaderException("Jallevia Contactless Reader is not found");
            } else {
                // Takes the first terminal in list order whose name contains readerName ignoring
                // case, e.g. readerName abc matches a terminal named XABC 01.
                for (int i = 0; i < terminals.size(); i++) {
                    Log.w(TAG, "getJalleviaTerminal=" + terminals.get(i).getName());
                    if (terminals.get(i).getName().toLowerCase().contains(readerName.toLowerCase())) {
                        terminal = terminals.get(i);
                        name = terminal.getName();
                        break;
                    }
                }
            }
        }catch( Exception e )
        {
            // Every failure in the try becomes this one exception with its cause dropped. That
            // includes the not-found exception thrown above and a NullPointerException from a null
            // readerName.
            throw new NFCReaderException("Jallevia Contactless Reader is not found");
        }

        if (terminal==null)
            throw new NFCReaderException("Jallevia Contactless Reader is not found");

		return terminal;
	}

    /**
     * Returns true only if every string in readerNameStrings occurs in input, ignoring case; an
     * empty array returns true.
     */
    private boolean isContainAllSubstrings(String input, String[] readerNameStrings) {
        String inputUpper = input.toUpperCase();
        for (String subStr: readerNameStrings){
            if (!inputUpper.contains(subStr.toUpperCase()))
                return false;
        }
        return true;
    }

    public void disconnectNfcDevice() throws NFCReaderException {
        try { channel.close(); } catch (Exception e) {}
        try { if (isConnectedWithoutCard) card.disconnect(false); else card.disconnect(true); } catch (Exception e) {}
    }

	public static final int IOCTL_IC_POWER_ON = 2305;
	public static final int IOCTL_IC_POWER_OFF = 2306;
	public static final int IOCTL_IC_COMMAND = 2307;
	public static final int IOCTL_SET_PARAM = 2308;
	public static final int IOCTL_GET_PARAM = 2309;
	public static final int IOCTL_BUZZER = 2311;
	public static final int IOCTL_READ_FLASH = 2312;
	public static final int IOCTL_WRITE_FLASH = 2313;
	public static final int IOCTL_BYPASS_COMMAND = 3220504;
	public static final int IOCTL_GET_CARDINFO = 2320;
    public byte[] transmitControlCommand(int controlCode, byte[] data) throws NFCReaderException
    {
        byte[] ret = null;

        try {
            // After connectNfcDevice this sends nothing and returns null.
            if (isConnectedWithoutCard) {
                // Prefixes data with two length bytes, taken from positions 2 and 3 of the
                // four-byte form of data.length, and strips the first two bytes of the reply. A
                // reply shorter than two bytes throws NegativeArraySizeException.
                byte[] send = new byte[data.length + 2];
                byte[] len = ByteUtils.intTo4Bytes(data.length);

                send[0] = len[2];
                send[1] = len[3];

                System.arraycopy(data, 0, send, 2, data.length);
                byte[] res = card.transmitControlCommand(controlCode, send);

                if (res != null) {
                    ret = new byte[res.length - 2];
                    System.arraycopy(res, 2, ret, 0, res.length - 2);
                }
            }
        } catch (CardException e) {
            throw new NFCReaderException( e );
        }

        return ret;
    }

    public ResponseAPDU exchangeAPDU(CommandAPDU apdu) throws NFCReaderException
    {
        try {
            // Rebuilds the command from its bytes before sending. Only CardException is wrapped,
            // so a null channel raises NullPointerException to the caller.
            return channel.transmit(new CommandAPDU(apdu.getBytes()));
        } catch( CardException e ){
            throw new NFCReaderException( e );
        }

    }
    public byte[] exchangeAPDU(byte[] command) throws NFCReaderException
    {
    	// Built outside the try, so bytes that CommandAPDU cannot parse as an APDU raise
    	// IllegalArgumentException unwrapped. Inside the try, any failure, including a
    	// NullPointerException before a connection exists, becomes NFCReaderException with only
    	// its message kept.
    	CommandAPDU c = new CommandAPDU(command);
        ResponseAPDU r;

        try {
            r = channel.transmit(c);
        } catch( CardException e ){
            throw new NFCReaderException( e.getMessage() );
        } catch( IllegalStateException e ){
            throw new NFCReaderException( e.getMessage() );
        } catch( Exception e ){
            throw new NFCReaderException( e.getMessage() );
        }

        // Returns the whole reply including the two status bytes, which is why Connection checks
        // for a trailing 90 00.
        return r.getBytes();
    }


	public ATR getATR() {
		// Needs a prior connect call, since card is null before one.
		return card.getATR();
	}

	public boolean isCardPresent() throws NFCReaderException {
        try {
            return terminal.isCardPresent();
        }catch( CardException e ){
            throw new NFCReaderException( e.getMessage() );
        }
    }

    public boolean waitForCardPresent(long timeOutInMillis) throws NFCReaderException {
        try {
            // Returns true if a card appears within the timeout. As javax.smartcardio defines it,
            // 0 waits without limit and a negative value throws IllegalArgumentException.
            return terminal.waitForCardPresent(timeOutInMillis);
        }catch( CardException e ){
            throw new NFCReaderException( e.getMessage() );
        }
    }

    public boolean waitForCardAbsent(long timeOutInMillis) throws NFCReaderException {
        try {
            return terminal.waitForCardAbsent(timeOutInMillis);
        }catch( CardException e ){
            throw new NFCReaderException( e.getMessage() );
        }
    }
}
