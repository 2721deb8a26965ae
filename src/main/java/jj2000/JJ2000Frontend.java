package jj2000;

import android.graphics.Bitmap;
import android.util.Log;

import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.util.ParameterList;

/**
* Provides access to JJ2000 Decoder interface.
*
*
*/
public class JJ2000Frontend {

    /**
     * Parameter information for the decoder.
     */
    private static String[][] pinfoDecoder=Decoder.getAllParameters();

    /**
     * Builds a fresh parameter list and decoder on every call, so no decoder state carries over
     * between calls.
     */
    public static Bitmap decode(byte[] input){
        int i;
        ParameterList defpl;

        // Create a ParameterList and put the default parameters into it.
        defpl = new ParameterList();
        // A null input fails here before any decoding starts.
        Log.d("JJ2000***", "Received data len:"+input.length);

        // Column 0 holds the parameter name and column 3 its default; parameters without a default
        // are left out.
        for (i=pinfoDecoder.length-1; i>=0; i--) {
            if(pinfoDecoder[i][3] != null)
                defpl.put(pinfoDecoder[i][0], pinfoDecoder[i][3]);
        }

        // Create the main parameter list from the default parameter list
        ParameterList pl = new ParameterList(defpl);

        Decoder dec = new Decoder(pl);
        return dec.run(input);
    }
}
