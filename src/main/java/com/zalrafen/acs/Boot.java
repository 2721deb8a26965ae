package com.zalrafen.acs;

import android.util.Log;

import com.acs.smartcard.Reader;
import com.acs.smartcard.RemovedCardException;
import com.zalrafen.service.Utils;

/**
 * Routines to "Boot" or "power on" a card.
 */
public class Boot {

    private static String TAG = Boot.class.getName();

    /**
     * Boot the card.
     *
     * @param reader Reader.
     *
     * @return Card's ATR, or null if the card could not be booted.
     */
    public static byte[] boot( Reader reader ) {

        // Stays null until a power call returns, so null after the loop means every attempt failed
        // or the card was removed.
        byte[] atrBuf = null;

        // Up to five attempts, 250 ms apart, before giving up.
        for( int i = 0; i < 5; i++ ) {
            Log.d( TAG, "Attempt to Boot the card attempt number = " + i );
            try {
                /* Action 1: cold reset */
                byte [] atr = reader.power( 0, 1 );
                atrBuf = new byte[atr.length];
                System.arraycopy( atr, 0, atrBuf, 0, atr.length );

                Log.d( TAG, "Attempt successful " + i );

                if( atrBuf != null )
                    Log.d( TAG, "Boot -  atr string: " + bytesToHexString( atrBuf ) );

                // Stop at the first ATR received; later attempts would reset the card again.
                break;
            } catch( RemovedCardException rce ) {

                Log.d( TAG, "Boot: RemovedCardException = " + rce );

                atrBuf = null;

                /**
                 * We have to power down the card to
                 * return everything to a good state.
                 */
                try {
                    /* Action 0: power down */
                    reader.power( 0, 0 );
                } catch( Exception ee ) {
                    Log.d( TAG, "Boot: exception when powering down card = " + ee );
                }

                // A removed card ends the loop at once with null; retrying cannot help.
                break;
            } catch( Exception e ) {
                Log.d( TAG, "Boot: EXCEPTION = " + e );
                // atrBuf is still null here whenever the failure came from the power call, so the
                // attempt is retried after a pause.
                if( atrBuf == null ) {
                    Utils.sleep( 250 );
                    continue;
                }
                break;
            }
        }

        return atrBuf;
    }

    public static String bytesToHexString( byte[] bytes ) {

        StringBuilder sb = new StringBuilder();

        for( byte b : bytes ) {
            // Masking with 0xff keeps negative bytes to two digits, e.g. (byte) 0x9A gives "9a"
            // and not "ffffff9a".
            sb.append( String.format( "%02x", b & 0xff ) );
        }

        return sb.toString();
    }
}
