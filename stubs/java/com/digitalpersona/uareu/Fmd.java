// Stand-in for the DigitalPersona U.are.U SDK's Fmd (com.digitalpersona.uareu): a fingerprint
// minutiae template in ANSI 378-2004 or ISO 19794-2-2005 form, read from its record bytes.
package com.digitalpersona.uareu;

import com.machinezoo.sourceafis.FingerprintTemplate;

public class Fmd {

    /** Template record formats. */
    public enum Format {
        ANSI_378_2004,
        ISO_19794_2_2005
    }

    /** One finger view of the template. */
    public static class Fmv {
        private final byte[] data;
        private final int minutiaCnt;
        private final int quality;
        private final int fingerPosition;
        private final int impressionType;

        Fmv(byte[] data, int minutiaCnt, int quality, int fingerPosition, int impressionType) {
            this.data = data;
            this.minutiaCnt = minutiaCnt;
            this.quality = quality;
            this.fingerPosition = fingerPosition;
            this.impressionType = impressionType;
        }

        /** The view record: 4 header bytes, then 6 bytes a minutia. */
        public byte[] getData() {
            return data;
        }

        public int getMinutiaCnt() {
            return minutiaCnt;
        }

        public byte[] getExtBlockData() {
            return null;
        }

        public int getQuality() {
            return quality;
        }

        public int getFingerPosition() {
            return fingerPosition;
        }

        public int getImpressionType() {
            return impressionType;
        }
    }

    private final byte[] data;
    private final Format format;
    final FingerprintTemplate template;

    Fmd(byte[] data, Format format, FingerprintTemplate template) {
        this.data = data;
        this.format = format;
        this.template = template;
    }

    /** The record bytes (the same array on every call). */
    public byte[] getData() {
        return data;
    }

    public Format getFormat() {
        return format;
    }

    // Header offsets: ANSI 378-2004 has a 2- or 6-byte length and a 6-byte equipment block after
    // "FMR\0" and the version; ISO 19794-2-2005 a 4-byte length.
    private int equipmentOffset() {
        if (format == Format.ISO_19794_2_2005) {
            return 12;
        }
        return (u16(8) == 0) ? 18 : 14;
    }

    private int u16(int off) {
        if (off + 1 >= data.length) {
            return 0;
        }
        return ((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF);
    }

    public int getCaptureEquipmentCompliance() {
        return u16(equipmentOffset()) >> 12;
    }

    public int getCaptureEquipmentId() {
        return u16(equipmentOffset()) & 0x0FFF;
    }

    public int getWidth() {
        return u16(equipmentOffset() + 2);
    }

    public int getHeight() {
        return u16(equipmentOffset() + 4);
    }

    public int getResolution() {
        return u16(equipmentOffset() + 6);
    }

    public int getViewCnt() {
        int off = equipmentOffset() + 10;
        return off < data.length ? data[off] & 0xFF : 0;
    }

    public Fmv[] getViews() {
        int count = getViewCnt();
        Fmv[] views = new Fmv[count];
        int off = equipmentOffset() + 12;
        for (int v = 0; v < count && off + 4 <= data.length; v++) {
            int minutiae = data[off + 3] & 0xFF;
            int len = Math.min(4 + minutiae * 6, data.length - off);
            byte[] view = new byte[len];
            System.arraycopy(data, off, view, 0, len);
            int position = data[off] & 0xFF;
            int impression = (data[off + 1] & 0x0F);
            int quality = data[off + 2] & 0xFF;
            views[v] = new Fmv(view, minutiae, quality, position, impression);
            off += len;
            // skip the extended data block
            int ext = u16(off);
            off += 2 + ext;
        }
        return views;
    }
}
