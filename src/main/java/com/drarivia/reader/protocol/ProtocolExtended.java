/*
 * Sends a command to a card through CardCmd and gathers the reply for the caller. The command is
 * cut into chained blocks of at most 261 bytes. The reply is then read one frame at a time,
 * following the chaining byte in each frame. Only protoTransmit does work; the other IProto
 * methods return 0 without acting.
 */
package com.drarivia.reader.protocol;

import static com.drarivia.readerdk.Tool.DK.BUFFER_NOT_ENOUGH;
import static com.drarivia.readerdk.Tool.DK.CARD_TIMEOUT;
import static com.drarivia.readerdk.Tool.DK.IFD_COMMUNICATION_ERROR;
import static com.drarivia.readerdk.Tool.DK.TRANS_RETURN_ERROR;

import com.drarivia.reader.devicecontrol.CardCmd;

public class ProtocolExtended implements IProto
{
	CardCmd mCmd;
	
	static final int CMD_BUF_SIZE = 4096;
	static final int MAX_CCID_MESSAGE_LEN = 271;
	
	public ProtocolExtended(CardCmd mCmd)
	{
		this.mCmd = mCmd;
	}
	
	@Override
	public int	protoIctl(String Tag, String value)
	{
		return 0;
	}
	
	@Override
	public int	protoSend(byte[] sendDataBuff, int sendLen)
	{
		return 0;
	}
	
	@Override
	public int	protoRecv(byte[] recvDataBuff, int[] recvLen)
	{
		return 0;
	}
	
	@Override
	public int	protoTransmit(	byte[] sendDataBuff,
								int sendLen,
								byte[] recvDataBuff,
								int[] recvLen)
	{
		byte[] CmdBuf = new byte[CMD_BUF_SIZE], RecvBuf = new byte[CMD_BUF_SIZE];
		int[] pRecvBufLen = new int[1];
		int alReadySendLen = 0, alReadyRecvLen;
		int ChainPara;	//chain control Para
		int SendBufLen;

		int recvLeftDat = 0;
		int ret;

		if(sendLen > CMD_BUF_SIZE)
		{//The maximum command length allowed to send is 4096
			sendLen = CMD_BUF_SIZE;
		}
		ChainPara = 0;
		SendBufLen = sendLen - alReadySendLen;
		// 261 is the 271-byte frame limit less its 10-byte header. For example, 600 bytes go as
		// 261 (chain 1), then 261 (chain 3), then 78 (chain 2).
		if(SendBufLen > (MAX_CCID_MESSAGE_LEN - 10))
		{//单次发送的长度为261，如果超过261，则进行分包发送
			ChainPara = 1;
			SendBufLen = (MAX_CCID_MESSAGE_LEN - 10);
		}
		
		while(true)
		{
			System.arraycopy(sendDataBuff, alReadySendLen, CmdBuf, 0, SendBufLen);

			mCmd.BuildApdu(CmdBuf, SendBufLen, ChainPara, 0);

			ret = mCmd.CmdSend();
			if(ret != 0)
			{
				return ret;
			}

			alReadySendLen += SendBufLen;
			sendLen -= SendBufLen;

			// A single block (0) or the last block (2) needs no per-block answer, so the reply
			// loop reads the answer.
			if((2 == ChainPara) || (0 == ChainPara))
			{//接收完成命令或单包接收发送
				break;
			}

			// A middle block's answer is read and dropped before the next block goes.
			ret = mCmd.CmdRecv(RecvBuf, pRecvBufLen);
			if(ret != 0)
			{
				return ret;
			}
			//接收分包应答
			if(sendLen > (MAX_CCID_MESSAGE_LEN - 10)) 
			{
				ChainPara = 3;
				SendBufLen = (MAX_CCID_MESSAGE_LEN - 10);
			}
			else
			{
				ChainPara = 2;
				SendBufLen = sendLen;
			}
		}

		alReadyRecvLen = 0;
		while(true)
		{
			ret = mCmd.CmdRecv(RecvBuf, pRecvBufLen);
			if(ret != 0)
			{
				if(IFD_COMMUNICATION_ERROR != ret)
				{
					// Offset 8 of a failed frame is checked only for non-link errors; 0xfe there
					// becomes CARD_TIMEOUT.
					if(0xfe == (RecvBuf[8] & 0xff))
					{//Some card timeout error
						ret = CARD_TIMEOUT;
					}	
				}

				return ret;
			}

			// A frame shorter than its 10-byte header, or longer than RecvBuf, is rejected.
			if(pRecvBufLen[0] < 10 || pRecvBufLen[0] > RecvBuf.length)
			{
				return TRANS_RETURN_ERROR;
			}

			if(pRecvBufLen[0] > 10)
			{
				// The copy must fit in the space left after the bytes already gathered, or
				// BUFFER_NOT_ENOUGH is returned.
				if((pRecvBufLen[0] - 10) > (recvDataBuff.length - alReadyRecvLen))
				{
					return BUFFER_NOT_ENOUGH;
				}
				System.arraycopy(RecvBuf, 10, recvDataBuff, alReadyRecvLen, (pRecvBufLen[0] - 10));
				alReadyRecvLen += (pRecvBufLen[0] - 10);
			}

			// Chaining byte 16, 1 or 3 means more data follows, so 0x10 is sent to ask for it. Any
			// other value ends the loop.
			switch(RecvBuf[9])
			{
				case 16:
					recvLeftDat = 1;
					break;
				case 1:
					recvLeftDat = 3;
					break;
				case 3:
					recvLeftDat = 3;
					break;
				default:
					recvLeftDat = 0;
					break;
			}

			if(recvLeftDat != 0)
			{
				mCmd.BuildApdu(null, 0, 0x10, 0);
				
				ret = mCmd.CmdSend();
				if(0 != ret)
				{// Send <=object> to IFD err!
					return ret;
				}	
			}
			else
			{
				break;
			}
		}

		recvLen[0] = alReadyRecvLen;
		return 0;
	}
}
