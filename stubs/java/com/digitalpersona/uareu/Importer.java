// Stand-in for the DigitalPersona U.are.U SDK's Importer (com.digitalpersona.uareu): reads ANSI
// 378-2004 and ISO 19794-2-2005 template records through SourceAFIS.
package com.digitalpersona.uareu;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintTemplate;

public class Importer {

    Importer() {
    }

    /**
     * Imports a template record of format {@code in_format}; the result is returned as
     * {@code out_format}, converted when the two differ.
     */
    public Fmd ImportFmd(byte[] data, Fmd.Format in_format, Fmd.Format out_format) throws UareUException {
        if (data == null || in_format == null || out_format == null) {
            throw new UareUException(UareUException.INVALID_PARAMETER, "no template");
        }
        TemplateFormat found;
        FingerprintTemplate template;
        try {
            found = TemplateFormat.identify(data);
            template = FingerprintCompatibility.importTemplate(data);
        } catch (RuntimeException e) {
            throw new UareUException(UareUException.INVALID_PARAMETER, "ImportFmd: " + e.getMessage());
        }
        if (found != Engine.toTemplateFormat(in_format)) {
            throw new UareUException(UareUException.INVALID_PARAMETER, "ImportFmd: record is " + found + ", not " + in_format);
        }
        byte[] out = data;
        if (out_format != in_format) {
            out = FingerprintCompatibility.exportTemplates(Engine.toTemplateFormat(out_format), template);
        }
        return new Fmd(out, out_format, template);
    }
}
