/*
 * Part of the RF reader stand-ins (com.scdroid.ccid.USBReader and com.identive.libs.SCard, which
 * both drive the Elyctis RF reader 0x1FFA:0x0002): the contactless chip in the reader's field.
 * The chip is the folder "chip" in the folder named by the system property stubs.input (default
 * stubs/input): its ATR is the file chip/ATR (raw bytes); the folder is the master file, each
 * sub-folder a DF named by its AID or file id in hex (e.g. A0000002471001) and each other file an
 * EF named by its file id in hex (e.g. 011E). It answers ISO 7816-4 SELECT (by AID, by file id)
 * and READ BINARY; without chip/ATR there is no chip in the field.
 * It also does Basic Access Control as ICAO 9303 part 11 has it: GET CHALLENGE, then MUTUAL
 * AUTHENTICATE with the 3DES keys derived from the MRZ in the DG1 (0101) of the selected
 * application; after that every command must come with secure messaging (3DES, ISO 9797-1 MAC
 * algorithm 3, the send sequence counter counting each command and answer). A plain command
 * ends the session and is answered plainly, as while no session runs.
 */
package com.scdroid.ccid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ContactlessChip {
    private final File root;
    private final byte[] atr;
    private File currentDf;
    private File currentEf;
    private byte[] rndIc;
    /* The session keys while a BAC session runs, else null. */
    private byte[] ksEnc, ksMac;
    private long ssc;

    private ContactlessChip(File root, byte[] atr) {
        this.root = root;
        this.atr = atr;
        this.currentDf = root;
    }

    /** Powers on the chip in the field and returns it; null when there is none. */
    public static ContactlessChip inField() {
        File root = new File(System.getProperty("stubs.input", "stubs/input"), "chip");
        try {
            return new ContactlessChip(root, Files.readAllBytes(new File(root, "ATR").toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    /** True while a chip is in the field. */
    public static boolean isInField() {
        return new File(new File(System.getProperty("stubs.input", "stubs/input"), "chip"), "ATR").isFile();
    }

    public byte[] getAtr() {
        return atr.clone();
    }

    /** Runs one command APDU; returns the response data followed by SW1 SW2. */
    public byte[] transmit(byte[] apdu) {
        try {
            if (apdu != null && apdu.length > 4 && (apdu[0] & 0x0C) == 0x0C) {
                return secure(apdu);
            }
            ksEnc = null;
            return plain(apdu);
        } catch (GeneralSecurityException | IOException e) {
            return sw(0x6F00);
        }
    }

    private byte[] plain(byte[] apdu) throws GeneralSecurityException, IOException {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] body = new byte[0];
        int le = -1;
        if (apdu.length == 5) {
            le = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
        } else if (apdu.length > 5) {
            int lc = apdu[4] & 0xFF;
            if (apdu.length != 5 + lc && apdu.length != 6 + lc) {
                return sw(0x6700);
            }
            body = new byte[lc];
            System.arraycopy(apdu, 5, body, 0, lc);
            if (apdu.length == 6 + lc) {
                le = apdu[5 + lc] == 0 ? 256 : apdu[5 + lc] & 0xFF;
            }
        }
        switch (ins) {
            case 0xA4:
                return select(p1, body);
            // Files are read here even with no BAC session running. A chip that enforces BAC
            // refuses its data groups with 6982 until a session runs.
            case 0xB0:
                return readBinary(p1, p2, le);
            case 0x84:
                rndIc = new byte[8];
                new SecureRandom().nextBytes(rndIc);
                return concat(rndIc, sw(0x9000));
            case 0x82:
                return mutualAuthenticate(body);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] select(int p1, byte[] body) {
        File found;
        switch (p1) {
            case 0x04:
                found = body.length == 0 ? null : new File(root, hex(body));
                if (found != null && !found.isDirectory()) {
                    found = null;
                }
                break;
            case 0x00:
            case 0x01:
            case 0x02:
                if (body.length != 2 && !(p1 == 0x00 && body.length == 0)) {
                    return sw(0x6700);
                }
                String fid = hex(body);
                if (body.length == 0 || fid.equals("3F00")) {
                    found = root;
                } else {
                    found = new File(currentDf, fid);
                    if (!found.exists() || (p1 == 0x01 && !found.isDirectory()) || (p1 == 0x02 && !found.isFile())) {
                        found = null;
                    }
                }
                break;
            default:
                return sw(0x6A86);
        }
        if (found == null) {
            return sw(0x6A82);
        }
        if (found.isDirectory()) {
            currentDf = found;
            currentEf = null;
        } else {
            currentEf = found;
        }
        return sw(0x9000);
    }

    private byte[] readBinary(int p1, int p2, int le) {
        if (le < 0) {
            return sw(0x6700);
        }
        if ((p1 & 0x80) != 0) {
            return sw(0x6A81);
        }
        if (currentEf == null) {
            return sw(0x6986);
        }
        byte[] content;
        try {
            content = Files.readAllBytes(currentEf.toPath());
        } catch (IOException e) {
            return sw(0x6581);
        }
        int offset = (p1 << 8) | p2;
        if (offset > content.length) {
            return sw(0x6B00);
        }
        int n = Math.min(le, content.length - offset);
        byte[] response = new byte[n + 2];
        System.arraycopy(content, offset, response, 0, n);
        int status = n < le ? 0x6282 : 0x9000;
        response[n] = (byte) (status >> 8);
        response[n + 1] = (byte) status;
        return response;
    }

    private byte[] mutualAuthenticate(byte[] body) throws GeneralSecurityException, IOException {
        byte[] dg1 = Files.readAllBytes(new File(currentDf, "0101").toPath());
        String mrz = new String(dg1, 5, dg1[4], StandardCharsets.US_ASCII);
        // Document number, birth date and expiry, each with its check digit (TD1, else TD2/TD3).
        int line2 = mrz.length() == 90 ? 30 : mrz.length() / 2, d = line2 + (mrz.length() == 90 ? 0 : 13);
        String info = (mrz.length() == 90 ? mrz.substring(5, 15) : mrz.substring(line2, line2 + 10))
                + mrz.substring(d, d + 7) + mrz.substring(d + 8, d + 15);
        byte[] seed = MessageDigest.getInstance("SHA-1").digest(info.getBytes(StandardCharsets.US_ASCII));
        byte[] kEnc = kdf(seed, 1), kMac = kdf(seed, 2);
        byte[] eIfd = Arrays.copyOf(body, 32);
        if (rndIc == null || body.length != 40 || !Arrays.equals(mac(kMac, eIfd), Arrays.copyOfRange(body, 32, 40))) {
            return sw(0x6300);
        }
        byte[] s = des3(Cipher.DECRYPT_MODE, kEnc, eIfd);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIc)) {
            return sw(0x6300);
        }
        byte[] kIc = new byte[16];
        new SecureRandom().nextBytes(kIc);
        byte[] eIc = des3(Cipher.ENCRYPT_MODE, kEnc, concat(concat(rndIc, Arrays.copyOf(s, 8)), kIc));
        for (int i = 0; i < 16; i++) {
            kIc[i] ^= s[16 + i];
        }
        ksEnc = kdf(kIc, 1);
        ksMac = kdf(kIc, 2);
        ssc = ByteBuffer.wrap(concat(Arrays.copyOfRange(rndIc, 4, 8), Arrays.copyOfRange(s, 4, 8))).getLong();
        rndIc = null;
        return concat(concat(eIc, mac(kMac, eIc)), sw(0x9000));
    }

    /** Unwraps a secure messaging command ([87] [97] 8E), runs it and wraps its answer ([87] 99 8E). */
    private byte[] secure(byte[] apdu) throws GeneralSecurityException, IOException {
        if (ksEnc == null) {
            return sw(0x6988);
        }
        ssc++;
        byte[] data = new byte[0], le = new byte[0], cc = null;
        int i = 5, macEnd = 5;
        while (i < apdu.length - 1 && cc == null) {
            int tag = apdu[i] & 0xFF, len = apdu[i + 1] & 0xFF, h = len == 0x81 ? 3 : 2;
            len = h == 3 ? apdu[i + 2] & 0xFF : len;
            if (tag == 0x87) {
                data = unpad(des3(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(apdu, i + h + 1, i + h + len)));
            } else if (tag == 0x97) {
                le = Arrays.copyOfRange(apdu, i + h, i + h + len);
            } else if (tag == 0x8E) {
                macEnd = i;
                cc = Arrays.copyOfRange(apdu, i + h, i + h + len);
            }
            i += h + len;
        }
        byte[] m = concat(concat(counter(), pad(Arrays.copyOf(apdu, 4))), Arrays.copyOfRange(apdu, 5, macEnd));
        if (cc == null || !Arrays.equals(cc, mac(ksMac, m))) {
            ksEnc = null;
            return sw(0x6988);
        }
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(apdu, 0, 4);
        if (data.length > 0) {
            command.write(data.length);
            command.write(data);
        }
        command.write(le);
        byte[] answer = plain(command.toByteArray());
        ssc++;
        int n = answer.length - 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (n > 0) {
            tlv(out, 0x87, concat(new byte[] {1}, des3(Cipher.ENCRYPT_MODE, ksEnc, pad(Arrays.copyOf(answer, n)))));
        }
        tlv(out, 0x99, Arrays.copyOfRange(answer, n, n + 2));
        tlv(out, 0x8E, mac(ksMac, concat(counter(), out.toByteArray())));
        out.write(answer, n, 2);
        return out.toByteArray();
    }

    private byte[] counter() {
        return ByteBuffer.allocate(8).putLong(ssc).array();
    }

    /** A 16-byte 3DES key from the key seed and the counter (1 encryption, 2 MAC). */
    private static byte[] kdf(byte[] seed, int c) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(seed, 0, 16);
        return Arrays.copyOf(sha.digest(new byte[] {0, 0, 0, (byte) c}), 16);
    }

    private static byte[] des3(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3 (DES, padding method 2). */
    private static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        byte[] h = des.doFinal(pad(data));
        h = Arrays.copyOfRange(h, h.length - 8, h.length);
        des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
        h = des.doFinal(h);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        return des.doFinal(h);
    }

    private static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, data.length / 8 * 8 + 8);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] unpad(byte[] data) {
        int n = data.length - 1;
        while (n > 0 && data[n] == 0) {
            n--;
        }
        return Arrays.copyOf(data, n);
    }

    private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        if (value.length > 255) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 127) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static byte[] sw(int status) {
        return new byte[] {(byte) (status >> 8), (byte) status};
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
