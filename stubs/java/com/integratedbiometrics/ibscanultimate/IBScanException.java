// Stand-in for the Integrated Biometrics IBScanUltimate SDK's IBScanException
// (com.integratedbiometrics.ibscanultimate): the error a scanner call ends with, by its type.
package com.integratedbiometrics.ibscanultimate;

public class IBScanException extends Exception {

    /** What went wrong. */
    public enum Type {
        INVALID_PARAM_VALUE,
        DEVICE_NOT_FOUND,
        PERMISSION_DENIED,
        DEVICE_ACTIVE,
        DEVICE_NOT_OPENED,
        CAPTURE_STILL_RUNNING,
        CAPTURE_NOT_RUNNING,
        COMMAND_FAILED,
        FILE_IO
    }

    private final Type type;

    public IBScanException(Type type) {
        super(type.toString());
        this.type = type;
    }

    /** The type of the error. */
    public Type getType() {
        return type;
    }
}
