/*
 * Holds the card status values and the error codes the reader code returns in place of 0.
 */
package com.drarivia.readerdk.Tool;

public class DK
{
	public static final int CARD_PRESENT 	= 0x01;
	public static final int CARD_UNKNOWN 	= 0x02;
	public static final int CARD_ABSENT 	= 0x03;
	public static final int CARD_STATUS 	= 0xE001;
	
	public static final int RETURN_ERROR		= 0xFF01;
	public static final int RETURN_SUCCESS 				= 0x00;
	//缓冲区不足
	public static final int BUFFER_NOT_ENOUGH 	= 0xF002;
	//读卡器接收数据错误
	public static final int ERROR_RECEIVE_LRC   = 0xF0;
	//命令超时
	public static final int TIMEOUT 				= 0xF004;
	

	//cardtimeout
	public static final int CARD_TIMEOUT					= 0xF005;
	//命令操作错误
	public static final int NOMROEDATA					= 0xF003;
				
	/**
	 * This shares 0xF003 with NOMROEDATA, so the two cannot be told apart by value.
	 */
	public static final int READER_NOT_SUPPORT 				= NOMROEDATA;

	public static final int TRANS_RETURN_ERROR				= 0xf001;
	
	public static final int PROTO_NOT_SUPPORT				= -1;
	public static final int IFD_COMMUNICATION_ERROR			= 0x264;
	public static final int IFD_NOT_SUPPORTED			= 0x266;
}
