/*
 * Stand-in for the Drarivia reader SDK's com.drarivia.reader.devicecontrol.CardCmd (not served by
 * any registry): a CCID reader with a card in it. It builds PC_to_RDR_XfrBlock messages, and
 * answers them as the reader does with RDR_to_PC_DataBlock messages (10-byte header, error byte 8,
 * chain parameter byte 9), passing whole APDUs to the card. The card is ContactCard, the one in
 * stubs.input (card.atr, card.apdu); with no card in the slot the reader answers ICC mute.
 */
package com.drarivia.reader.devicecontrol;

import com.zalrafen.stubs.readers.ContactCard;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The command layer to the reader: build a message, send it, receive the answer.
 */
public class CardCmd {
	/** Longest data field the reader puts in one message. */
	private static final int MAX_BLOCK_DATA = 261;

	private byte[] message = new byte[0];
	private byte seq = 0;
	private final ByteArrayOutputStream command = new ByteArrayOutputStream();
	private final ArrayDeque<byte[]> answers = new ArrayDeque<>();
	private byte[] pending = new byte[0];
	private boolean chainStarted = false;

	/**
	 * Builds a PC_to_RDR_XfrBlock with len bytes of buf and the given chain parameter
	 * (0 whole, 1 first, 3 middle, 2 last part, 0x10 asks for the next answer part).
	 */
	public void BuildApdu(byte[] buf, int len, int chainPara, int slot) {
		message = new byte[10 + len];
		message[0] = 0x6F;
		message[1] = (byte) len;
		message[2] = (byte) (len >> 8);
		message[5] = (byte) slot;
		message[6] = seq++;
		message[8] = (byte) chainPara;
		message[9] = (byte) (chainPara >> 8);
		if (len > 0) {
			System.arraycopy(buf, 0, message, 10, len);
		}
	}

	/**
	 * Sends the message built last to the reader; 0 on success.
	 */
	public int CmdSend() {
		int len = (message[1] & 0xff) | (message[2] & 0xff) << 8;
		int chain = (message[8] & 0xff) | (message[9] & 0xff) << 8;
		if (chain == 0x10) {
			nextAnswerPart(message[6]);
			return 0;
		}
		command.write(message, 10, len);
		if (chain == 1 || chain == 3) {
			answers.add(block(message[6], 0, 0x10, new byte[0]));
			return 0;
		}
		byte[] apdu = command.toByteArray();
		command.reset();
		byte[] answer = card(apdu);
		if (answer == null) {
			answers.add(block(message[6], 0xfe, 0, new byte[0]));
			return 0;
		}
		pending = answer;
		nextAnswerPart(message[6]);
		return 0;
	}

	/**
	 * Receives the reader's next message into buf; len[0] gets its length. 0 on success.
	 */
	public int CmdRecv(byte[] buf, int[] len) {
		byte[] m = answers.poll();
		if (m == null) {
			return 0xF004;
		}
		System.arraycopy(m, 0, buf, 0, m.length);
		len[0] = m.length;
		return (m[8] & 0xff) == 0xfe ? 0xFF01 : 0;
	}

	private void nextAnswerPart(byte s) {
		int n = Math.min(pending.length, MAX_BLOCK_DATA);
		byte[] part = Arrays.copyOf(pending, n);
		pending = Arrays.copyOfRange(pending, n, pending.length);
		int chain;
		if (pending.length == 0) {
			chain = chainStarted ? 2 : 0;
			chainStarted = false;
		} else {
			chain = chainStarted ? 3 : 1;
			chainStarted = true;
		}
		answers.add(block(s, 0, chain, part));
	}

	private static byte[] block(byte s, int error, int chain, byte[] data) {
		byte[] m = new byte[10 + data.length];
		m[0] = (byte) 0x80;
		m[1] = (byte) data.length;
		m[2] = (byte) (data.length >> 8);
		m[6] = s;
		m[7] = (byte) (error == 0 ? 0 : 0x40);
		m[8] = (byte) error;
		m[9] = (byte) chain;
		System.arraycopy(data, 0, m, 10, data.length);
		return m;
	}

	/**
	 * The card's answer to an APDU, or null when no card is in the slot.
	 */
	private static byte[] card(byte[] apdu) {
		return ContactCard.atr() == null ? null : ContactCard.answer(apdu, apdu.length);
	}
}
