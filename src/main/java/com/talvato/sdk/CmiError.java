package com.talvato.sdk;

/**
 * Native calls return 0 on success and one of these negative codes on failure.
 */
public class CmiError {
public static final int SUCCESS                = 0; // "Success (no error)" :
/**
 * Returned by the event readers when the timeout passes with no event.
 */
public static final int WAIT_TIMEOUT           = -1; //"waiting for reading event timed out" :
public static final int READ_EVENT_CANCELLED   = -2; // "reading event was cancelled" :
public static final int INVALID_HANDLE         = -3; // "handle provided was invalid" :
public static final int INVALID_MODEL          = -4; // "model was used in an invalid method" :
public static final int FAIL_TO_SEND_COMMAND   = -5; // "command failed to send to device" :
public static final int INVALID_BUFFER         = -6; // "invalid buffer pointer provided" :
/**
 * Ordering rule: getBufferSize has to come before the buffer is allocated.
 */
public static final int CALL_GET_BUFFER_SIZE_FIRST = -7; // "call GetBufferSize first before allocating buffer"
public static final int BUFFER_SIZE_TOO_SMALL      = -8; // buffer size passed in is too small
public static final int CANNOT_FIND_DEVICE         = -9; // "cannot find device that is requested" :
public static final int DEVICE_OPENED              = -10; // "device already opened" :
public static final int DEVICE_CLOSED              = -11; // "device already closed" :
public static final int DEVICE_STARTED             = -12; // "device already started" :
public static final int DEVICE_STOPPED             = -13; // "device already stopped" :
public static final int DEVICE_UPSIDE_DOWN         = -14; // "device plugged in upside down" :
public static final int IN_ARGUMENTS               = -15; // "one or input argument is invalid" :
public static final int FAIL_TO_OPEN_IMAGER_DEVICE = -16; // "fail to open imager device" :
public static final int EEPROM_READ_TIMEOUT        = -17; // "read EEPROM timeout" :
public static final int FAIL_TO_OPEN_MOTOR_DEVICE  = -18; // "fail to open motor device" :
public static final int EEPROM_VERSION_INVALID     = -19; // read EERPOM content, but version invalid
public static final int CANNOT_FIND_HAARCASCADE_FILES = -20; // "cannot find haarcascade files"
public static final int CANNOT_ALLOC_MEMORY           = -21; // "cannot allocate memory" :
}
