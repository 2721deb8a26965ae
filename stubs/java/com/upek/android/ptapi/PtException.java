// Stand-in for the UPEK PTAPI (com.upek.android.ptapi) exception: a failed library call with its
// numeric status code.
package com.upek.android.ptapi;

/**
 * A PTAPI call that failed; the message carries the code as "error(code)".
 */
public class PtException extends Exception {
    private final int code;

    /**
     * @param code the library status code (negative)
     * @param text what went wrong
     */
    public PtException(int code, String text) {
        super(text + " error(" + code + ")");
        this.code = code;
    }

    /**
     * The library status code.
     */
    public int getCode() {
        return code;
    }
}
