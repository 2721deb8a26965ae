/*
 * Holds shared string keys and integer codes as static constants, with no behaviour of its own.
 * The string constants are key names, and most of them are spelled exactly as their field names.
 * The integer constants fall into two groups: result codes, and request or event codes for
 * capture, conversion, reader and system actions. All values are compile-time constants, so any
 * class that reads them gets a copy of the value when it is compiled, and changing a value here
 * only reaches callers that are recompiled.
 */
package com.zalrimex;

/**
 * Being final, with only a private constructor, the class can be neither subclassed nor
 * instantiated from outside, so its members are only ever reached statically.
 */
public final class ServiceConstants {

    private ServiceConstants() {
        //Utility class, not meant to be instantiated
    }

    public static final String CREDENCE_PACKAGE = "com.zalrafen.service";
    public static final String ALGORITHMS_PACKAGE = "com.zalrafen.algorithms";

    /**
     * Built by concatenation, so the service key is always the package constant followed by
     * ".SERVICE". If the package value is changed, the service key changes with it and remains a
     * compile-time constant.
     */
    public static final String CREDENCE_SERVICE = CREDENCE_PACKAGE + ".SERVICE";
    public static final String ALGORITHMS_SERVICE = ALGORITHMS_PACKAGE + ".SERVICE";
    /**
     * Unlike the two service keys above, this value is a separate literal and does not follow
     * either package constant when they are edited.
     */
    public static final String CREDENCE_IMAGE_CAPTURE = "com.zalrafen.camera.IMAGE_CAPTURE";

    /**
     * The CCF-to-FMD direction takes an input key plus X and Y keys for size and resolution, while
     * the FMD-to-CCF direction has only an input and an output key, so the two directions expect
     * different sets of entries.
     */
    public static final String BC_CCF_TO_FMD_INPUT = "BC_CCF_TO_FMD_INPUT";
    public static final String BC_CCF_TO_FMD_INPUT_SIZE_X = "BC_CCF_TO_FMD_INPUT_SIZE_X";
    public static final String BC_CCF_TO_FMD_INPUT_SIZE_Y = "BC_CCF_TO_FMD_INPUT_SIZE_Y";
    public static final String BC_CCF_TO_FMD_INPUT_RESOLUTION_X = "BC_CCF_TO_FMD_INPUT_RESOLUTION_X";
    public static final String BC_CCF_TO_FMD_INPUT_RESOLUTION_Y = "BC_CCF_TO_FMD_INPUT_RESOLUTION_Y";
    public static final String BC_CCF_TO_FMD_OUTPUT = "BC_CCF_TO_FMD_OUTPUT";
    public static final String BC_FMD_TO_CCF_INPUT = "BC_FMD_TO_CCF_INPUT";
    public static final String BC_FMD_TO_CCF_OUTPUT = "BC_FMD_TO_CCF_OUTPUT";

    /**
     * Each of these four values is the same as its field name.
     */
    public static final String TWO_FINGERS_SPLIT = "TWO_FINGERS_SPLIT";
    public static final String ROLL_SINGLE_FINGER = "ROLL_SINGLE_FINGER";
    public static final String TWO_FINGERS = "TWO_FINGERS";
    public static final String SINGLE_FINGER = "SINGLE_FINGER";

    /**
     * This is an integer, unlike the strings around it. Its value, 15, does not clash with any
     * code in the integer groups further down.
     */
    public static final int ENABLE_FILE_ACCESS_OVER_USB  = 15;

    /**
     * Each key from here to FP_HINT's group is spelled as its field name, except the few marked
     * below. Code that looks a key up by literal text has to use the value, not the field name.
     */
    public static final String FACE_CAMERA = "FACE_CAMERA";
    public static final String USB_CAMERA = "USB_CAMERA";
    public static final String FACE_PNG = "FACE_PNG";
    public static final String FACE_JPEG = "FACE_JPEG";
    public static final String FP_BITMAP = "FP_BITMAP";
    public static final String FP_BITMAP_FINGER1 = "FP_BITMAP_FINGER1";
    public static final String FP_BITMAP_FINGER2 = "FP_BITMAP_FINGER2";
    public static final String FP_RAW_IMAGE = "FP_RAW_IMAGE";
    public static final String FP_RAW_IMAGE_HINT = "FP_RAW_IMAGE_HINT";
    public static final String FP_RAW_IMAGE_1 = "FP_RAW_IMAGE_1";
    public static final String FP_RAW_IMAGE_2 = "FP_RAW_IMAGE_2";
    public static final String FP_ARRAY = "FP_ARRAY";
    public static final String WSQ_ARRAY_1 = "WSQ_ARRAY_1";
    public static final String WSQ_ARRAY_2 = "WSQ_ARRAY_2";
    public static final String FP_ISO_FINGER1 = "FP_ISO_FINGER1";
    public static final String FP_ISO_FINGER2 = "FP_ISO_FINGER2";
    public static final String FP_ISO = "FP_ISO";
    public static final String FMD_DATA_1 = "FMD_DATA_1";
    public static final String FMD_DATA_2 = "FMD_DATA_2";
    public static final String FMD_MATCHER = "FMD_MATCHER";
    public static final String FP_SCORE = "FP_SCORE";
    public static final String ICAO_DATA = "ICAO_DATA";
    public static final String ICAO_STATUS_STRING = "ICAO_STATUS_STRING";
    public static final String NFC_STATUS_STRING = "NFC_STATUS_STRING";
    /**
     * These two values contain a space where the field name has an underscore. Text built from the
     * field name would therefore miss them.
     */
    public static final String SUBJECT_NAME = "SUBJECT NAME";
    public static final String SUBJECT_ID = "SUBJECT ID";
    /**
     * The value drops the SUBJECT_ prefix that the field name carries, and the four keys that
     * follow do the same.
     */
    public static final String SUBJECT_FACEIMAGE = "FACEIMAGE";
    public static final String SUBJECT_FPMATCH = "FPMATCH";
    public static final String SUBJECT_IRISMATCH = "IRISMATCH";
    public static final String SUBJECT_FACEMATCH = "FACEMATCH";
    public static final String SUBJECT_GPS = "GPS";
    public static final String MRZ_DATA_PARSED_STRING = "MRZ_DATA_PARSED_STRING";
    public static final String MRZ_DATA_RAW_STRING = "MRZ_DATA_RAW_STRING";
    public static final String MRZ_DATA_RAW_BYTES = "MRZ_DATA_RAW_BYTES";
    public static final String MRZ_STATUS_STRING = "MRZ_STATUS_STRING";
    public static final String IRIS_LEFT_BITMAP = "IRIS_LEFT_BITMAP";
    public static final String IRIS_RIGHT_BITMAP = "IRIS_RIGHT_BITMAP";
    public static final String KIND7_LEFT_FILEPATH = "KIND7_LEFT_FILEPATH";
    public static final String KIND7_RIGHT_FILEPATH = "KIND7_RIGHT_FILEPATH";
    public static final String IRIS_LEFT_FILEPATH = "IRIS_LEFT_FILEPATH";
    public static final String IRIS_RIGHT_FILEPATH = "IRIS_RIGHT_FILEPATH";
    public static final String WSQ_FILEPATH = "WSQ_FILEPATH";
    public static final String WSQ_ARRAY = "WSQ_ARRAY";
    public static final String WSQ_BITRATE = "WSQ_BITRATE";
    public static final String NFC_DATA = "NFC_DATA";
    public static final String NFC_CARD = "NFC_CARD";
    public static final String IRIS_STATUS = "IRIS_STATUS";
    public static final String MRZ_READER = "MRZ_READER";
    public static final String EPASSPORT_READER = "EPASSPORT_READER";
    public static final String CARD_READER = "CARD_READER";
    /**
     * Like the SUBJECT NAME and SUBJECT ID keys, this value uses a space instead of an underscore.
     */
    public static final String STATUS_STRING = "STATUS STRING";

    public static final String APDU = "APDU";
    public static final String CARD_ATR = "CARD_ATR";

    public static final String FP_HINT = "FP_HINT";
    public static final String FINGER_QUALITY = "FINGER_QUALITY";
    public static final String FACE_QUALITY = "FACE_QUALITY";
    public static final String IRIS_QUALITY_LEFT = "IRIS_QUALITY_LEFT";
    public static final String IRIS_QUALITY_RIGHT = "IRIS_QUALITY_RIGHT";
    public static final String DATA_TYPE = "DATA_TYPE";
    public static final String FP_FMD = "FP_FMD";
    public static final String FP_FINGER1_FILEPATH = "FP_FINGER1_FILEPATH";
    public static final String FP_FINGER2_FILEPATH = "FP_FINGER2_FILEPATH";
    public static final String FP_FILEPATH = "FP_FILEPATH";
    public static final String FACE_FILEPATH = "FACE_FILEPATH";
    public static final String USE_FLASH = "USE_FLASH";
    public static final String FP_FORMAT = "FP_FORMAT";
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String VERSION_NAME = "VERSION_NAME";
    public static final String VERSION_CODE = "VERSION_CODE";
    /**
     * The field name starts with MR_, but the value starts with MRZ_, which matches
     * MRZ_PREVIOUS_STATUS on the next line.
     */
    public static final String MR_CURRENT_STATUS = "MRZ_CURRENT_STATUS";
    public static final String MRZ_PREVIOUS_STATUS = "MRZ_PREVIOUS_STATUS";
    public static final String CARD_CURRENT_STATUS = "CARD_CURRENT_STATUS";
    public static final String CARD_PREVIOUS_STATUS = "CARD_PREVIOUS_STATUS";
    public static final String FLASH_STATE = "FLASH_STATE";
    public static final String PROTOCOL_T0_T1 = "PROTOCOL_T0_T1";
    public static final String ISO_19794_2_2005 = "ISO_19794_2_2005";
    public static final String ANSI_378_2004 = "ANSI_378_2004";
    public static final String NFIQ_SCORE_DATA = "NFIQ_SCORE_DATA";

    public static final String DEVICE_ID = "DEVICE_ID";

    public static final String PREFERENCES_KEY = "PREFERENCES_KEY";
    public static final String PREFERENCES_VALUE = "PREFERENCES_VALUE";

    public static final String DOCUMENT_NUMBER = "DOCUMENT_NUMBER";
    public static final String DATE_OF_BIRTH = "DATE_OF_BIRTH";
    public static final String EXPIRATION = "EXPIRATION";

    public static final String IRIS_SCANNER = "IRIS_SCANNER";
    public static final String FINGERPRINT_SCANNER = "FINGERPRINT_SCANNER";
    public static final String FINGERPRINT_SCANNER_TYPE = "FINGERPRINT_SCANNER_TYPE";

    // Eye selection: left, right or both.
    public static final String LEFT_EYE = "LEFT_EYE";
    public static final String RIGHT_EYE = "RIGHT_EYE";
    public static final String BOTH_EYES = "BOTH_EYES";

    public static final String USB_FILE_ACCESS = "USB_FILE_ACCESS";

    /**
     * These values are plain strings that match their field names, so code comparing them by text
     * works the same as code comparing them through the constants.
     */
    public static final String NONE = "NONE";
    public static final String FAP10 = "FAP10";
    public static final String FAP20 = "FAP20";
    public static final String FAP30 = "FAP30";
    public static final String FAP45 = "FAP45";

    // Result codes

    public static final int RESULT_FAIL = 2;
    /**
     * The result codes run from 1 to 12 with no gaps, but their order does not follow their names.
     * For example, RESULT_INTERMEDIATE_DGI_7 is 11 while RESULT_INTERMEDIATE_DGI_11 is 8, and
     * RESULT_INTERMEDIATE_DGI_3 is 10. Ordering or range checks on these values will not match the
     * sequence their names suggest.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_INTERMEDIATE = 3;
    public static final int RESULT_INTERMEDIATE_CAN_READ = 4;
    public static final int RESULT_INTERMEDIATE_BAC_DONE = 5;
    public static final int RESULT_INTERMEDIATE_DGI_1 = 6;
    public static final int RESULT_INTERMEDIATE_DGI_2 = 7;
    public static final int RESULT_INTERMEDIATE_DGI_7 = 11;
    public static final int RESULT_INTERMEDIATE_DGI_11 = 8;
    public static final int RESULT_INTERMEDIATE_DGI_12 = 9;
    public static final int RESULT_INTERMEDIATE_DGI_3 = 10;
    public static final int RESULT_INTERMEDIATE_EAC = 12;


    /**
     * Each code from here to the end of the class has a distinct value, and
     * ENABLE_FILE_ACCESS_OVER_USB is distinct from all of them. Several of these codes reuse
     * numbers held by the result codes. For example, CONVERT_WSQ and RESULT_INTERMEDIATE_DGI_1 are
     * both 6, and CARD_COMMAND and RESULT_INTERMEDIATE_EAC are both 12. A bare integer is
     * therefore only meaningful when it is known which group it came from. Because the values are
     * listed out of order, check the whole block before picking a number for a new code.
     */
    public static final int CONVERT_FMD = 16;
    public static final int DECOMPRESS_WSQ = 48;
    public static final int CONVERT_WSQ = 6;
    public static final int CONVERT_KIND7 = 7;
    public static final int COMPARE_FMD = 17;
    public static final int CONVERT_JPEG = 14;
    public static final int CREATE_WSQ_IMAGE = 45;
    public static final int GET_NFIQ_SCORE = 46;
    public static final int READ_NFC = 18;
    public static final int READ_MRZ = 26;
    public static final int CHECK_ALGORITHM_LICENSES = 13;
    public static final int BC_CONVERT_FMD_TO_CCF = 43;
    public static final int BC_CONVERT_CCF_TO_FMD = 44;

    public static final int DO_FW_UPDATE = 42;

    public static final int ENROLL_BIOMETRICS = 20;
    public static final int MATCH_BIOMETRICS = 21;

    /**
     * Each device below groups its codes together, but the numbers within a group are not
     * contiguous. For the fingerprint group, GRAB_FINGERPRINT is 4 while OPEN_FINGERPRINT is 52.
     */
    public static final int CAPTURE_IRISES = 5;
    public static final int CLOSE_IRIS = 41;

    public static final int GRAB_FINGERPRINT = 4;
    public static final int CLOSE_FINGERPRINT = 36;
    public static final int OPEN_FINGERPRINT = 52;
    public static final int GRAB_FINGERPRINT_SYNC = 49;

    public static final int OPEN_MRZ = 30;
    public static final int CLOSE_MRZ = 31;

    public static final int ICAO_READER_OPEN = 38;
    public static final int ICAO_READER_READ = 39;
    public static final int ICAO_READER_CLOSE = 40;

    public static final int EPASS_CARD_OPEN = 32;
    public static final int EPASS_CARD_COMMAND = 33;
    public static final int EPASS_CARD_CLOSE = 34;

    /**
     * These status-change codes sit among the request codes in the same number space, so one value
     * range cannot separate requests from notifications.
     */
    public static final int MRZ_STATUS_CHANGE = 35;
    public static final int CARD_STATUS_CHANGE = 22;
    public static final int CARD_CONNECT_SYNC = 50;
    public static final int CARD_DISCONNECT_SYNC = 51;

    public static final int NFC_STATUS_UPDATE = 19;

    public static final int SCARD_STATUS_CHANGE = 37;

    public static final int CAMERA_FLASH_CONTROL = 25;
    public static final int FACE_CAMERA_CAPTURE = 11;
    public static final int FACE_CAMERA_PREVIEW = 10;

    public static final int CARD_OPEN_COMMAND = 24;
    public static final int CARD_COMMAND = 12;
    public static final int CARD_CLOSE_COMMAND = 27;
    public static final int GET_CARD_STATUS = 23;
    public static final int CARD_SYNC_COMMAND = 47;

    public static final int GET_PREFERENCES = 28;
    public static final int SET_PREFERENCES = 29;

    /**
     * The codes from here down split into values 94 to 99 and low values 1, 8 and 9. The 94 to 99
     * values are apart from the 1 to 52 range used by the other codes.
     */
    public static final int SCREEN_OFF = 96;
    public static final int ON_PAUSE = 98;
    public static final int CANCEL_CAPTURE = 99;
    /**
     * GET_CONFIGURATION and RESULT_OK share the value 1, so this code is the clearest case of the
     * overlap between the two groups.
     */
    public static final int GET_CONFIGURATION = 1;
    public static final int GET_FINGER_QUALITY = 9;
    public static final int GET_FACE_QUALITY = 8;
    public static final int SYSTEM_NORMAL = 94;
    public static final int SYSTEM_OFF = 97;
    /**
     * TIMED_OUT at 95 sits between SYSTEM_NORMAL at 94 and SCREEN_OFF at 96. The values from 94 to
     * 99 are all taken, so a new code in this range would collide with an existing one.
     */
    public static final int TIMED_OUT = 95;
}
