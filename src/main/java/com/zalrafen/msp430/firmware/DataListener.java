package com.zalrafen.msp430.firmware;

/**
 * DataListener interface to be called by the Parser to interface with the contents of the
 * read Intel Hex file.
 */

public interface DataListener {
    /**
     * Called with each block of data and its load address as the file is parsed.
     */
    void data(long address, byte[] d);

    /**
     * Called once the end of the file is reached.
     */
    void eof();
}
