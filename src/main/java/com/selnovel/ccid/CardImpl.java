package com.selnovel.ccid;

import android.util.Log;

import com.selnovel.smartcardio.ATR;
import com.selnovel.smartcardio.Card;
import com.selnovel.smartcardio.CardChannel;
import com.selnovel.smartcardio.CardException;
import com.selnovel.smartcardio.CommandAPDU;
import com.selnovel.smartcardio.ResponseAPDU;

import java.nio.ByteBuffer;
import java.util.Arrays;

/*****************************************************************

This class implements a card in a reader's slot.
It powers the card on when created, keeps its ATR and protocol, and
transmits APDUs through its basic channel until it is disconnected.
*****************************************************************/
public final class CardImpl extends Card {

	private static final String TAG = "Athena.CardImpl";

	// room for the longest ATR (33 bytes) and the longest response (65536 data bytes + SW1 SW2)
	private static final int ATR_BUFFER_SIZE = 64;
	/**
	 * 65536 data bytes plus SW1 and SW2.
	 */
	private static final int RESPONSE_BUFFER_SIZE = 65538;

	private final CardTerminalImpl terminal;
	private final AthenaCCID mCCID;
	private final ATR atr;
	private final long protocol;
	private final ChannelImpl basicChannel;
	private volatile boolean valid;

	/**
	 * Powers on the card in the terminal's slot.
	 *
	 * @param terminal the terminal whose slot holds the card
	 * @param iProtocol "*" for any protocol, "T=0" or "T=1"
	 * @throws CardNotPresentException if the slot is empty
	 * @throws CardException if the card cannot be powered
	 */
	CardImpl(CardTerminalImpl terminal, String iProtocol) throws CardException {
		this.terminal = terminal;
		mCCID = AthenaCCID.getInstance();
		long preferred;
		// A null iProtocol throws NullPointerException here; "*" offers both protocols as a
		// bitmask and lets the card pick.
		if (iProtocol.equals("*")) {
			preferred = AthenaCCID.SCARD_PROTOCOL_T0 | AthenaCCID.SCARD_PROTOCOL_T1;
		} else if (iProtocol.equalsIgnoreCase("T=0")) {
			preferred = AthenaCCID.SCARD_PROTOCOL_T0;
		} else if (iProtocol.equalsIgnoreCase("T=1")) {
			preferred = AthenaCCID.SCARD_PROTOCOL_T1;
		} else {
			throw new IllegalArgumentException("Unsupported protocol " + iProtocol);
		}
		byte[] buffer = new byte[ATR_BUFFER_SIZE];
		// The native writes into these objects, so they must be fresh ones, never a cached Long.
		Long atrLen = new Long(0);
		Long activeProtocol = new Long(0);
		long res = mCCID.SlotPowerOn(terminal.terminalId, buffer, atrLen, preferred, activeProtocol);
		if (res != AthenaCCID.ATHENACCID_S_SUCCESS) {
			AthenaCCID.ThrowCorrectError(res, "SlotPowerOn: ");
		}
		// The ATR is cut to the length the native reported, so trailing buffer bytes never reach
		// it.
		atr = new ATR(Arrays.copyOf(buffer, (int) atrLen.longValue()));
		protocol = activeProtocol.longValue();
		basicChannel = new ChannelImpl();
		// Set last, so a card whose power-on failed is never handed out as valid.
		valid = true;
		Log.d(TAG, "powered on, protocol " + getProtocol() + ", ATR " + atrLen + " bytes");
	}

	/**
	 * @return true until the card is disconnected
	 */
	boolean isValid() {
		return valid;
	}

	private void checkState() {
		if (!valid) {
			throw new IllegalStateException("Card has been disconnected");
		}
	}

	@Override
	public ATR getATR() {
		return atr;
	}

	@Override
	public String getProtocol() {
		if (protocol == AthenaCCID.SCARD_PROTOCOL_T0) {
			return "T=0";
		} else if (protocol == AthenaCCID.SCARD_PROTOCOL_T1) {
			return "T=1";
		}
		return "Unknown protocol " + protocol;
	}

	@Override
	public CardChannel getBasicChannel() {
		checkState();
		return basicChannel;
	}

	/**
	 * Powers the card off; a card already disconnected is left as it is.
	 */
	@Override
	public void disconnect(boolean reset) throws CardException {
		if (!valid) {
			return;
		}
		// Cleared before the power-off, so a failing power-off still leaves the card disconnected,
		// and a second call returns at once.
		valid = false;
		Log.d(TAG, "disconnect, reset " + reset);
		long res = mCCID.SlotPowerOff(terminal.terminalId);
		if (res != AthenaCCID.ATHENACCID_S_SUCCESS) {
			AthenaCCID.ThrowCorrectError(res, "SlotPowerOff: ");
		}
	}

	@Override
	public String toString() {
		return "Athena CCID card in " + terminal.getName() + ", protocol " + getProtocol() + ", state "
				+ (valid ? "OK" : "DISCONNECTED");
	}

	/**
	 * Sends one command to the card and returns its whole response, status words included.
	 */
	private byte[] exchange(byte[] command, int n) throws CardException {
		// SlotTransmit takes chars; each byte is masked to 0..255 so negative bytes do not
		// sign-extend.
		char[] iCommand = new char[n];
		for (int i = 0; i < n; i++) {
			iCommand[i] = (char) (command[i] & 0xff);
		}
		byte[] response = new byte[RESPONSE_BUFFER_SIZE];
		Long responseLen = new Long(0);
		long res = mCCID.SlotTransmit(terminal.terminalId, iCommand, n, response, responseLen);
		if (res != AthenaCCID.ATHENACCID_S_SUCCESS) {
			// If the card is gone, later calls throw IllegalStateException instead of trying the
			// slot again.
			if (!mCCID.SlotCardIsInserted(terminal.terminalId)) {
				valid = false;
			}
			AthenaCCID.ThrowCorrectError(res, "SlotTransmit: ");
		}
		int len = (int) responseLen.longValue();
		// Every response must hold at least SW1 and SW2; doTransmit reads them from the last two
		// bytes.
		if (len < 2) {
			throw new CardException("SlotTransmit: response of " + len + " bytes");
		}
		return Arrays.copyOf(response, len);
	}

	/**
	 * The basic channel (number 0) of the card.
	 */
	private final class ChannelImpl extends CardChannel {

		@Override
		public Card getCard() {
			return CardImpl.this;
		}

		@Override
		public int getChannelNumber() {
			checkState();
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command) throws CardException {
			checkState();
			// exchange always returns at least two bytes, which ResponseAPDU requires.
			return new ResponseAPDU(doTransmit(command.getBytes()));
		}

		/**
		 * @return the number of bytes put into recBuffer
		 */
		@Override
		public int transmit(ByteBuffer buffer, ByteBuffer recBuffer) throws CardException {
			checkState();
			if (buffer == null || recBuffer == null) {
				throw new NullPointerException();
			}
			if (recBuffer.isReadOnly()) {
				throw new java.nio.ReadOnlyBufferException();
			}
			if (buffer == recBuffer) {
				throw new IllegalArgumentException("command and response must not be the same object");
			}
			// 258 is 256 data bytes plus the two status words, the longest short response.
			if (recBuffer.remaining() < 258) {
				throw new IllegalArgumentException("Insufficient space in response buffer");
			}
			byte[] command = new byte[buffer.remaining()];
			buffer.get(command);
			byte[] response = doTransmit(command);
			recBuffer.put(response);
			return response.length;
		}

		/**
		 * Basic channels cannot be closed.
		 */
		@Override
		public void close() throws CardException {
			throw new IllegalStateException("Cannot close basic logical channel");
		}

		/**
		 * Sends a command; in T=0, while autoGetResponse is set, a 61 xx answer is followed by GET
		 * RESPONSE and a 6C xx answer by the command again with xx as Le, as ISO 7816-4 5.1.3 says.
		 */
		private byte[] doTransmit(byte[] command) throws CardException {
			int n = command.length;
			if (n < 4) {
				throw new IllegalArgumentException("Command APDU must be at least 4 bytes long");
			}
			boolean t0 = (protocol == AthenaCCID.SCARD_PROTOCOL_T0);
			// A zero fifth byte in a command of seven or more bytes marks the extended length
			// form.
			if (t0 && (n >= 7) && (command[4] == 0)) {
				throw new CardException("Extended length forms not supported for T=0");
			}
			// A T=0 command carries Lc or Le, not both: the Le of a case 4 command is dropped.
			if (t0 && (n >= 7) && (n == (command[4] & 0xff) + 6)) {
				n--;
			}
			boolean getResponse = t0 && (autoGetResponse != 0);
			byte[] result = new byte[0];
			// At most 32 exchanges, so a card that keeps answering 61 xx or 6C xx cannot loop
			// forever.
			for (int k = 0; k < 32; k++) {
				byte[] response = exchange(command, n);
				int rn = response.length;
				// Only a bare status answer to a command without data (n <= 5) is resent with the
				// corrected Le.
				if (getResponse && (n <= 5) && (rn == 2) && (response[0] == (byte) 0x6C)) {
					// wrong Le: send the command again with SW2 as Le
					command = Arrays.copyOf(command, 5);
					command[4] = response[1];
					n = 5;
					continue;
				}
				if (getResponse && (response[rn - 2] == (byte) 0x61)) {
					// more data waits: fetch it with GET RESPONSE, SW2 as Le
					result = concat(result, response, rn - 2);
					// GET RESPONSE keeps the class byte of the command that started the exchange.
					command = new byte[] {command[0], (byte) 0xC0, 0x00, 0x00, response[rn - 1]};
					n = 5;
					continue;
				}
				// The last answer is appended whole, so the result ends with the final status
				// words.
				return concat(result, response, rn);
			}
			throw new CardException("Could not obtain response");
		}

		private byte[] concat(byte[] a, byte[] b, int bLen) {
			byte[] r = Arrays.copyOf(a, a.length + bLen);
			System.arraycopy(b, 0, r, a.length, bLen);
			return r;
		}
	}
}
