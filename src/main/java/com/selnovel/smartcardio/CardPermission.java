/*
 * Holds permission to use a card terminal as a name plus a bit mask of actions, where bit i stands
 * for ACTIONS[i]. The constructor turns the action list into that mask, and implies, getActions,
 * equals and hashCode all work from the mask and the name.
 */
package com.selnovel.smartcardio;

import java.security.Permission;

/**
 * Permission to use a card terminal, as javax.smartcardio.CardPermission: a terminal name ("*" for
 * any) and a comma-separated list of actions ("*" for all).
 */
public class CardPermission extends Permission {

    private static final long serialVersionUID = 7146787880530705613L;

    /**
     * An action's index here is its bit in the mask, so reordering this array changes what every
     * mask means.
     */
    private static final String[] ACTIONS = {"connect", "exclusive", "getBasicChannel", "openLogicalChannel",
            "reset", "transmitControl"};

    private final int mask;

    /**
     * @param terminalName the terminal's name, or "*" for every terminal
     * @param actions comma-separated actions from connect, exclusive, getBasicChannel,
     *                openLogicalChannel, reset, transmitControl, or "*"
     */
    public CardPermission(String terminalName, String actions) {
        // A null name is treated as "*", which covers every terminal.
        super(terminalName == null ? "*" : terminalName);
        if (actions == null) {
            throw new NullPointerException("actions must not be null");
        }
        mask = maskOf(actions);
    }

    private static int maskOf(String actions) {
        if (actions.trim().equals("*")) {
            // "*" sets all six bits, giving a mask of 63.
            return (1 << ACTIONS.length) - 1;
        }
        int m = 0;
        for (String action : actions.split(",")) {
            int i = 0;
            // Matching ignores case and surrounding spaces; e.g. "connect, Reset" sets bits 0 and
            // 4, giving a mask of 17.
            while (i < ACTIONS.length && !ACTIONS[i].equalsIgnoreCase(action.trim())) {
                i++;
            }
            if (i == ACTIONS.length) {
                throw new IllegalArgumentException("Invalid action: " + action);
            }
            m |= 1 << i;
        }
        if (m == 0) {
            throw new IllegalArgumentException("actions must not be empty");
        }
        return m;
    }

    @Override
    public boolean implies(Permission permission) {
        if (!(permission instanceof CardPermission)) {
            return false;
        }
        CardPermission other = (CardPermission) permission;
        // Every action of the other permission must be in this mask, and this name must be "*" or
        // the same name; a permission named "*" is implied only by another named "*".
        return (mask & other.mask) == other.mask
                && (getName().equals("*") || getName().equals(other.getName()));
    }

    @Override
    public String getActions() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ACTIONS.length; i++) {
            if ((mask & (1 << i)) != 0) {
                // Actions come out comma-joined in table order and spelled as in ACTIONS, whatever
                // the order or case they were given in.
                sb.append(sb.length() == 0 ? "" : ",").append(ACTIONS[i]);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof CardPermission) && ((CardPermission) obj).mask == mask
                && ((CardPermission) obj).getName().equals(getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode() + 31 * mask;
    }
}
