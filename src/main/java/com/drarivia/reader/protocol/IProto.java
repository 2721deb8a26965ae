package com.drarivia.reader.protocol;

/**
 * A transmission protocol to the card behind the reader. Every call returns 0 or a DK error code.
 */
public interface IProto
{
	/**
	 * Sets a protocol option by name.
	 */
	int protoIctl(String Tag, String value);

	/**
	 * Sends sendLen bytes of sendDataBuff.
	 */
	int protoSend(byte[] sendDataBuff, int sendLen);

	/**
	 * Receives into recvDataBuff; recvLen[0] gets the number of bytes.
	 */
	int protoRecv(byte[] recvDataBuff, int[] recvLen);

	/**
	 * Sends a command and receives its answer; recvLen[0] gets the answer's length.
	 */
	int protoTransmit(byte[] sendDataBuff, int sendLen, byte[] recvDataBuff, int[] recvLen);
}
