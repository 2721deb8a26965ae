/*
 * Declares the reader operations, each returning a DualCardResponse that carries a result code
 * and, on success, optional data. Connection implements every one of them by building a byte frame
 * per call.
 */
package com.jallevia.connection;

import com.jallevia.connection.exception.ConnectionException;
import com.jallevia.reader.DualCardResponse;

public interface IConnection {
	DualCardResponse DEA_LoadKey(int nPort, byte mode, byte keyno, byte[] keyData) throws ConnectionException;
	DualCardResponse DEA_Auth(int nPort, byte mode, byte keyno, byte addrno) throws ConnectionException; 
	DualCardResponse DEA_Read(int nPort, byte mode, byte keyno,byte blockNo) throws ConnectionException;
	DualCardResponse DEA_Write(int nPort, byte mode, byte keyno, byte addrno, byte[] blockData) throws ConnectionException;
	/**
	 * Connection treats the second argument as the count of bytes of the third argument to send,
	 * not as a read limit.
	 */
	DualCardResponse DE_APDU(int nPort, int maxBytesToReadFromEacs, byte[] commandApduFromEsam) throws ConnectionException;
	DualCardResponse DE_CARD_APDU(int nPort, byte slotNo,int datalen,byte[] data) throws ConnectionException;
	DualCardResponse DE_Control(int nPort, byte cmd, int datalen, byte[] data) throws ConnectionException;
    DualCardResponse DE_IC_PowerOn(int nPort, byte slotNo) throws ConnectionException;
}
