package com.zalrafen.biometrics;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

 public class ApduCommand implements Parcelable {

    private static String TAG = ApduCommand.class.getName();
 
    //
    // data stored in this object
    //

     
   
    /** Class (CLA) */
    public byte cla;
 
    /** Instruction (INS) */
    public byte ins;
 
    /** Param 1 (P1) */
    public byte p1;
 
    /** Param 2 (P2) */
    public byte p2;
 
    /** Command data */
    public byte[] command;
 
    /** Response data */
    public byte[] response;
 
    /** Status word 1 (SW1) */
    public byte sw1;

    /** Status word 2 (SW2) */
    public byte sw2;

    /** True if the response contained at least the two status words. */
    boolean success = false;
    /*
     * Create a C-APDU 'command object' that can be submitted to the smartcard.
     */
    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte command[]) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.command = command;
    }
 
    /*
     * Recreate the object from a Parcel.
     */
    private ApduCommand(Parcel in) {
        this.cla = in.readByte();
        this.ins = in.readByte();
        this.p1 = in.readByte();
        this.p2 = in.readByte();
        this.command = in.createByteArray();
        this.response = in.createByteArray();
        this.sw1 = in.readByte();
        this.sw2 = in.readByte();
        // Not in the parcel: setResponse gives a response exactly when it succeeds.
        this.success = this.response != null;
    }
 
    /**
     * Constructor to create a full c-apdu without ISO spec interpretation
     * */
    public ApduCommand(String APDU) {

        // All four header bytes set to -1 mark this object as a raw APDU; getCommandBytes then
        // sends command as is instead of building a CLA/INS/P1/P2/Lc header.
        this.cla = (byte)-1;
        this.ins = (byte)-1;
        this.p1 = (byte)-1;
        this.p2 = (byte)-1;

        // Process APDU string (must finish with an even length string, otherwise discard last character)
        int APDU_length = APDU.length();
        // An odd trailing hex digit is dropped, so "00A4F" yields two bytes, 0x00 and 0xA4.
        if(APDU_length % 2 != 0) APDU_length--;

        // Parse string and obtain byte array
        this.command = new byte[APDU_length / 2];

        for (int i = 0; i < APDU_length; i+= 2) {
            // Each pair of hex digits becomes one byte, so "A4" gives (10 << 4) + 4 = 0xA4. A
            // non-hex character makes digit return -1, which is not rejected here.
            this.command[i / 2] = (byte) ((Character.digit(APDU.charAt(i), 16) << 4)
                                 + Character.digit(APDU.charAt(i + 1), 16));
        }
     }

    /**
     * Constructor to create a full c-apdu without ISO spec interpretation
     * */
    public ApduCommand(byte[] fullCommand) {
        // Same -1 marker as the string constructor, so the array is sent unchanged with no header
        // added.
        this.cla = (byte)-1;
        this.ins = (byte)-1;
        this.p1 = (byte)-1;
        this.p2 = (byte)-1;

        this.command = fullCommand;
    }

    /* Get the bytes that form the c-apdu */
    public byte[] getCommandBytes() {
        /** Bytes to return */
        byte[] r = null;
 
        //
        // Create filled byte array with the entire command
        //
        int i = 0;
        int cmd_length = ((command == null) ? 0 : command.length);

        // Use c-pdu
        // determine if to use full c_apdu or legacy interpretation
        if(cla == -1 && ins == -1 && p1 == -1 && p2 == -1) {
            Log.d(TAG, "getCommandBytes(2-1): using full APDU, cmd_length = " + cmd_length );
            // With an empty or null raw command this returns null, not an empty array.
            if(cmd_length > 0) {
                r = new byte[cmd_length];
                // copy all c-pdu bytes
                System.arraycopy(command, 0, r, 0, cmd_length);
            }
        }
        // Use legacy c-pdu
        else {
            Log.d(TAG, "getCommandBytes(2-2): using legacy APDU, cmd_length = " + cmd_length );
            // create byte array with all c-pdu bytes
            r = new byte[5 + cmd_length];

            r[i] = cla; i++;
            r[i] = ins; i++;
            r[i] = p1; i++;
            r[i] = p2; i++;
            // Lc is one byte, so a command longer than 255 bytes wraps here. Lengths 128 to 255
            // show up as negative bytes but are still written as the intended unsigned value.
            r[i] = (byte)cmd_length; i++;
            if (cmd_length > 0) {
                System.arraycopy(command, 0, r, i, cmd_length);
            }
        }

        return r;
    }

    /**
     * Pass and array of raw bytes that contain R-APDU. Internally, data bytes are separated from the SW1 and SW2 status
     * words.
     */
    public void setResponse(byte[] response_data) {
        int r;

        // If array contains less than two bytes then it is malformed!
        if(response_data.length == 0 || response_data.length == 1) {
            sw1 = 0;
            sw2 = 0;
            success = false;
        }
        else {
            success = true;
            r = response_data.length;
            // The status words are always the last two bytes, for example {0x6F, 0x10, 0x90, 0x00}
            // gives data {0x6F, 0x10}, SW1 0x90 and SW2 0x00.
            sw1 = response_data[r-2];
            sw2 = response_data[r-1];
            if (r == 2) {
                // A status-only reply gets an empty array rather than null, so callers can read
                // response.length safely.
                this.response = new byte[0];
            }
            else {
                r = response_data.length -2;
                this.response = new byte[r];
                System.arraycopy(response_data, 0, this.response, 0, r);
            }
        }
    }

 
    /**
     * Returns true if the R-APDU passed to setResponse contained at least
     * the two status words (SW1, SW2).
     * */
    public boolean isSuccess() {
        return this.success;
    }
 
    public int describeContents() {
        return 0;
    }
 
    /**
     * The field order must match the Parcel constructor exactly. The success flag is not written;
     * an unparcelled copy takes it from whether a response was set.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.cla);
        dest.writeByte(this.ins);
        dest.writeByte(this.p1);
        dest.writeByte(this.p2);
        dest.writeByteArray(this.command);
        dest.writeByteArray(this.response);
        dest.writeByte(this.sw1);
        dest.writeByte(this.sw2);
    }
 
    public static final Creator<ApduCommand> CREATOR = new Creator<ApduCommand>() {
 
        public ApduCommand createFromParcel(Parcel in) {
            return new ApduCommand(in);
        }
 
        public ApduCommand[] newArray(int size) {
            return new ApduCommand[size];
        }
    };

}
