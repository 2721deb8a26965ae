/*
 * Abstract channel to a card. It exchanges APDUs either as raw byte buffers or as command and
 * response objects, and it can be closed.
 */
package com.selnovel.smartcardio;

import java.nio.ByteBuffer;

public abstract class CardChannel {

    /**
     * Defaults to 1 and changes only through SetT0_AutoHandle.
     */
    public int autoGetResponse = 1;

    protected CardChannel() {

    }

    public abstract Card getCard();

    public abstract int getChannelNumber();

    public abstract int transmit(ByteBuffer buffer,ByteBuffer recBuffer) throws CardException;

    public abstract ResponseAPDU transmit(CommandAPDU command) throws CardException;

    public abstract void close() throws CardException;

    public void SetT0_AutoHandle(int actions)
    {
        autoGetResponse = actions;
    }

}
