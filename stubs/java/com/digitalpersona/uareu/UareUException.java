// Stand-in for the DigitalPersona U.are.U SDK's UareUException (com.digitalpersona.uareu):
// the error every SDK call throws, with the SDK's error code.
package com.digitalpersona.uareu;

public class UareUException extends Exception {

    /** Codes of this stand-in. */
    public static final int INVALID_PARAMETER = 1;
    public static final int FAILURE = 2;
    public static final int INVALID_DEVICE = 3;
    public static final int NOT_OPEN = 4;

    private final int code;

    public UareUException(int code) {
        super("UareUException code " + code);
        this.code = code;
    }

    public UareUException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
