/*
 * Maps integer record codes to enum constants and back; fromInt scans all constants and falls back
 * to UNKNOWN, so it never returns null.
 */
package com.zalrafen.msp430.firmware;

public enum RecordType {

    DATA(0),
    EOF(1),
    EXT_SEG(2),
    START_SEG(3),
    EXT_LIN(4),
    START_LIN(5),
    UNKNOWN(0xFF);

    int id;

    RecordType(int id) {

        this.id = id;
    }


    public int toInt()
    {
        return id;
    }

    public static RecordType fromInt(int id)
    {
        for (RecordType type: RecordType.values())
        {
            if (type.id == id)
                return  type;
        }

        return UNKNOWN;
    }
}
