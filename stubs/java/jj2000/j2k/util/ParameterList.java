/*
 * Stand-in for the JJ2000 codec's jj2000.j2k.util.ParameterList (not served by any registry):
 * the parameter names and values handed to the decoder, with a list of defaults behind them.
 */
package jj2000.j2k.util;

import java.util.Properties;

/**
 * Decoder parameters by name; a name not set here is looked up in the defaults.
 */
public class ParameterList extends Properties {

    /**
     * An empty list without defaults.
     */
    public ParameterList() {
        super();
    }

    /**
     * An empty list whose missing names are taken from def.
     */
    public ParameterList(ParameterList def) {
        super(def);
    }
}
