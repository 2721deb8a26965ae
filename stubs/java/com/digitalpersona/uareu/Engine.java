// Stand-in for the DigitalPersona U.are.U SDK's Engine (com.digitalpersona.uareu): feature
// extraction and matching, handed on to SourceAFIS (com.machinezoo.sourceafis).
package com.digitalpersona.uareu;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

public class Engine {

    /** The dissimilarity score of two fingers that share nothing. */
    public static final int SCORE_MAX = 0x7FFFFFFF;

    Engine() {
    }

    /**
     * Extracts the minutiae of an 8-bit grayscale image (width x height bytes, row by row) into
     * a template record of the given format.
     */
    public Fmd CreateFmd(byte[] raw, int width, int height, int resolution, int finger_position,
                         int cbeff_id, Fmd.Format format) throws UareUException {
        if (raw == null || width <= 0 || height <= 0 || raw.length < width * height || resolution <= 0) {
            throw new UareUException(UareUException.INVALID_PARAMETER, "bad image");
        }
        try {
            FingerprintImage image = new FingerprintImage(width, height, raw,
                    new FingerprintImageOptions().dpi(resolution));
            FingerprintTemplate template = new FingerprintTemplate(image);
            byte[] data = FingerprintCompatibility.exportTemplates(toTemplateFormat(format), template);
            return new Fmd(data, format, template);
        } catch (RuntimeException e) {
            throw new UareUException(UareUException.FAILURE, "CreateFmd: " + e.getMessage());
        }
    }

    /**
     * Compares two templates. The score is a dissimilarity: the expected false match rate of the
     * pair times 0x7FFFFFFF, so 0 is the same finger and 0x7FFFFFFF two unrelated ones.
     */
    public int Compare(Fmd fmd1, int view1, Fmd fmd2, int view2) throws UareUException {
        if (fmd1 == null || fmd2 == null) {
            throw new UareUException(UareUException.INVALID_PARAMETER, "no template");
        }
        try {
            double similarity = new FingerprintMatcher(fmd1.template).match(fmd2.template);
            // SourceAFIS similarity s corresponds to a false match rate of about 10^(-s/10).
            double fmr = Math.pow(10, -similarity / 10);
            return (int) Math.min(SCORE_MAX, Math.round(fmr * SCORE_MAX));
        } catch (RuntimeException e) {
            throw new UareUException(UareUException.FAILURE, "Compare: " + e.getMessage());
        }
    }

    static TemplateFormat toTemplateFormat(Fmd.Format format) {
        return format == Fmd.Format.ISO_19794_2_2005 ? TemplateFormat.ISO_19794_2_2005 : TemplateFormat.ANSI_378_2004;
    }
}
