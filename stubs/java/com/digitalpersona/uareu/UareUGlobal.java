// Stand-in for the DigitalPersona U.are.U SDK's UareUGlobal (com.digitalpersona.uareu): the
// factory of the SDK's reader collection and of its algorithm objects.
package com.digitalpersona.uareu;

import android.content.Context;

public class UareUGlobal {

    private UareUGlobal() {
    }

    /** The readers that the host's USB manager lists; empty until GetReaders() is called. */
    public static ReaderCollection GetReaderCollection(Context context) throws UareUException {
        if (context == null) {
            throw new UareUException(UareUException.INVALID_PARAMETER, "no context");
        }
        return new ReaderCollection(context);
    }

    public static Engine GetEngine() {
        return new Engine();
    }

    public static Importer GetImporter() {
        return new Importer();
    }

    public static Quality GetQuality() {
        return new Quality();
    }

    public static Compression GetCompression() {
        return new Compression();
    }
}
