package com.selnovel.smartcardio;

/**
 * A card connected through a terminal, as javax.smartcardio.Card.
 */
public abstract class Card {

    /**
     * Only subclasses such as CardImpl create cards.
     */
    protected Card() {
    }

    /**
     * @return the ATR the card sent when it was powered
     */
    public abstract ATR getATR();

    /**
     * @return the protocol in use: "T=0" or "T=1"
     */
    public abstract String getProtocol();

    /**
     * @return the basic logical channel (number 0) of this card
     */
    public abstract CardChannel getBasicChannel();

    /**
     * Ends the connection and powers the card down.
     *
     * @param reset whether the card is to be reset
     */
    public abstract void disconnect(boolean reset) throws CardException;
}
