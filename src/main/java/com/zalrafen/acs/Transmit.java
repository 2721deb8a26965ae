package com.zalrafen.acs;

import android.util.Log;

import com.acs.smartcard.Reader;
import com.zalrafen.service.Utils;

import java.util.Arrays;

public class Transmit {

    private static String TAG = Transmit.class.getName();

    public static byte[] transmit(
            Reader reader,
            int slotNum,
            int controlCode,
            String commandString )
    {

        // Every response must fit in 300 bytes; the reader is told this length.
        byte[] response = new byte[ 300 ];
        int responseLength = 0;

        /**
         * We want to allow the apdus to be formatted for ease of use
         *
         * the line termination character
         */
        final char LINE_TERMINATION_CHAR = '\n';

        /**
         * Can contain multiple lines
         */
        int lineTerminationPosition;
        // Each line of commandString is sent as its own APDU, in order, through the same response
        // buffer.
        int startPos = 0;
        do {
            /**
             * Command can have multiple APDUSs.  We will end with -1.
             */
            lineTerminationPosition = commandString.indexOf(
                    LINE_TERMINATION_CHAR, startPos );

            byte[] command;
            if( lineTerminationPosition >= 0 ) {
                // An empty line, such as one after a trailing '\n', is still converted and sent.
                command = Utils.toByteArray(commandString.substring( startPos, lineTerminationPosition ) );
            } else {
                command = Utils.toByteArray(commandString.substring( startPos ) );
            }

            try {
                // Advanced before the call so a failing line does not stop the remaining lines.
                startPos = lineTerminationPosition + 1;
                // Cleared so that a failing line gives no response, not the previous line's.
                responseLength = 0;

                // A negative controlCode means a plain APDU to the card; any other value is sent
                // as a reader control command.
                if( controlCode < 0 ) {
                    responseLength = reader.transmit( slotNum, command, command.length,
                            response, response.length );
                } else {
                    responseLength = reader.control( slotNum, controlCode, command,
                            command.length, response, response.length );
                }
            } catch( Exception e ) {
                Log.w( TAG, "transmit exception -" + e.getMessage(), e );
            }
        } while( lineTerminationPosition >= 0 );

        // Only the response to the last line is returned; earlier responses are overwritten.
        return Arrays.copyOfRange( response, 0, responseLength );
    }

    /**
     * Transmit data.
     *
     * @param reader       Reader.
     * @param slotNum      Slot number to have reader used.
     * @param controlCode  Control code.
     * @param command      Command content.
     *
     * @return  Byte array of response content.
     */
    public static byte[] transmit(Reader reader, int slotNum, int controlCode, byte[] command) {

        byte[] response = new byte[ 300 ];
        int responseLength = 0;

        Log.d( TAG, "transmit - command: " + bytesToString( command ) );

        try {

            if( controlCode < 0 ) {
                responseLength = reader.transmit( slotNum, command, command.length,
                        response, response.length );
            } else {
                responseLength = reader.control( slotNum, controlCode, command, command.length,
                        response, response.length );
            }

        } catch( Exception e ) {
            Log.w( TAG, "transmit exception -" + e.getMessage(), e );
        }

        // Logs the whole 300-byte buffer, including bytes beyond the real response.
        Log.d( TAG, "transmit - response: " + bytesToString( response ) );

        // Returns an empty array when the call threw before any response length was set.
        return Arrays.copyOfRange( response, 0, responseLength );
    }

    /**
     * Check if transmit response is ok.
     *
     * @param response  Response from executing a transmit command.
     *
     * @return True if the response ends with status word 90 00.
     */
    public static boolean responseOk( byte[] response ) {

        // A response shorter than two bytes makes rsp1Index negative and the check below fails
        // instead of indexing out of range.
        int rsp1Index = response.length - 2;
        int rsp2Index = rsp1Index + 1;

        return rsp1Index >= 0 && (byte) 0x90 == response[ rsp1Index ] && response[ rsp2Index ] == (byte) 0x00;
    }

    private static String bytesToString( byte[] buffer ) {

        StringBuilder sb = new StringBuilder();

        for( byte b : buffer ) {
            sb.append( String.format( "%02X ", b ) );
        }

        return sb.toString();
    }
}
