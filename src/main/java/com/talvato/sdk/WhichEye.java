package com.talvato.sdk;

/**
 * Bit flags for eye selection; BOTH_EYES equals LEFT_EYE | RIGHT_EYE, that is 1 | 2 = 3.
 */
public class WhichEye
{
    public final static int LEFT_EYE              = 0x01; //0000 0001 binary
    public final static int RIGHT_EYE             = 0x02; //0000 0010 binary
    public final static int BOTH_EYES             = 0x03; //0000 0011 binary
}
