/*
 * Groups int result codes as interface constants, which are implicitly public, static and final.
 * Connection returns 0, 2, 5, 9 and 15 as its own codes, matching DE_OK, DE_NO_TAG_ERROR,
 * DE_AUTHENTICATION_ERROR, DE_KEY_ERROR and DE_WRITE_ERROR. Otherwise it passes a nonzero reader
 * status byte through as the code.
 */
package com.jallevia.reader;

public interface ResponseCode {

    /**
     * APP_ codes start at 1000, outside the -128 to 127 range of a status byte copied by
     * Connection, so they cannot be confused with a reader-supplied code.
     */
    int APP_INVALID_PORT =  1000;
    int APP_INVALID_LENGTH_ERROR = 1002;

    int APP_STX_ERROR = 1001;
    int APP_TIMEOUT_ERROR = 1003;
    int APP_CRC_ERROR = 1004;
    int APP_LRC_ERROR = 1005;
    int APP_RW_ERROR = 1006;
    int APP_ETX_ERROR = 1007;
    int APP_USB_WRITE_ERROR = 1008;
    int APP_USB_READ_ERROR = 1009;
    int APP_INVALID_SENDDATA_LEN = 1010;
    int APP_INVALID_SENDBUF_SIZE = 1011;
    int APP_TOO_SMALL_RECVBUF = 1012;
    int APP_SENDBUF_OVERFLOW = 1013;
    int APP_MODEM_ERROR_START = 1024;

    /**
     * DE_ codes all lie between 0 and 127, so a status byte at or above 0x80, which Connection
     * turns into a negative code, matches none of them.
     */
    int DE_OK = 0;
    int DE_NO_TAG_ERROR = 2;
    int DE_CRC_ERROR =3;
    int DE_EMPTY =4;
    int DE_AUTHENTICATION_ERROR =5;
    int DE_PARITY_ERROR =6;
    int DE_CODE_ERROR =7;
    int DE_SERIAL_NUMBER_ERROR =8;
    int DE_KEY_ERROR =9;
    int DE_NOT_AUTHENTICATION_ERROR =10;
    int DE_BIT_COUNT_ERROR =11;
    int DE_BYTE_COUNT_ERROR =12;
    int DE_TRANSFER_ERROR =14;
    int DE_WRITE_ERROR =15;
    int DE_INCREMENT_ERROR =16;
    int DE_DECREMENT_ERROR =17;
    int DE_READ_ERROR =18;
    int DE_OVERFLOW_ERROR =19;
    int DE_POLLING_ERROR =20;
    int DE_FRAMING_ERROR =21;
    int DE_ACCESS_ERROR =22;
    int DE_UNKNOWN_COMMAND_ERROR =23;
    int DE_ANTICOLLISION_ERROR =24;
    int DE_INITIALIZATION_ERROR =25;
    int DE_INTERFACE_ERROR =26;
    int DE_ACCESS_TIMEOUT_ERROR =27;
    int DE_NO_BITWISE_ANTICOLLISION_ERROR =28;
    int DE_FILE_ERROR =29;
    int DE_INVAILD_BLOCK_ERROR =32;
    int DE_ACK_COUNT_ERROR =33;
    int DE_NACK_DESELECT_ERROR =34;
    int DE_NACK_COUNT_ERROR =35;
    int DE_SAME_FRAME_COUNT_ERROR =36;
    int DE_RCV_BUFFER_TOO_SMALL_ERROR =49;
    int DE_RCV_BUFFER_OVERFLOW_ERROR =50;
    int DE_RF_ERROR =51;
    int DE_PROTOCOL_ERROR =52;
    int DE_USER_BUFFER_FULL_ERROR =53;
    int DE_BUADRATE_NOT_SUPPORTED =54;
    int DE_INVAILD_FORMAT_ERROR =55;
    int DE_LRC_ERROR =56;
    int DE_FRAMERR =57;
    int DE_WRONG_PARAMETER_VALUE =60;
    int DE_INVAILD_PARAMETER_ERROR =61;
    int DE_UNSUPPORTED_PARAMETER =62;
    int DE_UNSUPPORTED_COMMAND =63;
    int DE_INTERFACE_NOT_ENABLED =64;
    int DE_ACK_SUPPOSED =65;
    int DE_NACK_RECEVIED =66;
    int DE_BLOCKNR_NOT_EQUAL =67;
    int DE_TARGET_SET_TOX =68;
    int DE_TARGET_RESET_TOX =69;
    int DE_TARGET_DESELECTED =70;
    int DE_TARGET_RELEASED =71;
    int DE_ID_ALREADY_IN_USE =72;
    int DE_INSTANCE_ALREADY_IN_USE =73;
    int DE_ID_NOT_IN_USE =74;
    int DE_NO_ID_AVAILABLE =75;
    int DE_OTHER_ERROR =76;
    int DE_INVALID_READER_STATE =77;
    int DE_MI_JOINER_TEMP_ERROR =78;
    int DE_FIFO_ERROR =109;
    int DE_WRONG_VALUE =123;
    int DE_VALERR =124;
    int DE_WRONG_SELECT_COUNT =114;
    /**
     * Shares the value 5 with DE_AUTHENTICATION_ERROR, so a code of 5 equals both constants.
     */
    int DE_NO_POWER =5;
    int DE_RE_INIT =126;
    int DE_NO_INIT =127;
    int DE_NOTYET_IMPLEMENTED =100;
}
