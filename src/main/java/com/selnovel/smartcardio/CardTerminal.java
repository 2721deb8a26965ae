/*
 * Abstract card reader that reports its name and card presence, waits for insertion or removal
 * within a timeout, and connects using a protocol string.
 */
package com.selnovel.smartcardio;

public abstract class CardTerminal {

    protected CardTerminal() {

    }

    public abstract String getName();

    public abstract Card connect(String protocol) throws CardException;

    public abstract boolean waitForCardAbsent(long timeout) throws CardException;

    public abstract boolean waitForCardPresent(long timeout) throws CardException;

    public abstract boolean isCardPresent() throws CardException;

}
