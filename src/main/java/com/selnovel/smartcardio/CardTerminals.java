package com.selnovel.smartcardio;

import java.util.List;

/**
 * The card terminals of a TerminalFactory, as javax.smartcardio.CardTerminals.
 */
public abstract class CardTerminals {

    /**
     * Card states that list(State) filters on.
     */
    public static enum State {
        /** every terminal */
        ALL,
        /** terminals with a card */
        CARD_PRESENT,
        /** terminals without a card */
        CARD_ABSENT,
        /** terminals where a card was inserted since the last waitForChange */
        CARD_INSERTION,
        /** terminals where a card was removed since the last waitForChange */
        CARD_REMOVAL,
    }

    protected CardTerminals() {
    }

    /**
     * @return every terminal
     */
    public List<CardTerminal> list() throws CardException {
        // Same as list(State.ALL).
        return list(State.ALL);
    }

    /**
     * @param state the state the terminals must be in
     * @return the terminals in that state
     */
    public abstract List<CardTerminal> list(State state) throws CardException;

    /**
     * @param name the terminal's name
     * @return the terminal of that name, or null
     */
    public CardTerminal getTerminal(String name) {
        // A null name throws instead of returning null.
        if (name == null) {
            throw new NullPointerException();
        }
        // A CardException while listing gives null, the same answer as no terminal of that name,
        // so callers cannot tell the two apart.
        try {
            for (CardTerminal terminal : list()) {
                if (terminal.getName().equals(name)) {
                    return terminal;
                }
            }
            return null;
        } catch (CardException e) {
            return null;
        }
    }

    /**
     * Waits without limit until a card is inserted or removed in one of the terminals.
     */
    public void waitForChange() throws CardException {
        // 0 means no time limit; the boolean result is dropped.
        waitForChange(0);
    }

    /**
     * @param timeout milliseconds to wait, 0 for no limit
     * @return true if a change was seen, false on time-out
     */
    public abstract boolean waitForChange(long timeout) throws CardException;
}
