/*
 * Abstract source of a card terminal set, extended by the factory implementations.
 */
package com.selnovel.smartcardio;

public abstract class TerminalFactorySpi {

    public abstract CardTerminals engineTerminals();

}
