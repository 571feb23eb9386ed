/*
 * Part of the stand-in for the company's gestionale, for runs and tests on this machine:
 * checks the SUN codes (picc, cmac) that an NTAG 424 DNA tag writes into its link.
 * picc = AES-CBC (zero IV) under key 1 of C7 ‖ UID(7) ‖ counter(3, LSB first) ‖ 5 pad bytes;
 * cmac = odd-indexed 8 bytes of CMAC(session key, empty), session key = CMAC(key 2, 3C C3 00 01 00 80 ‖ UID ‖ counter).
 */
package it.lanlelia.crm.stubs;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

final class Sun {
    private Sun() {}

    /** What picc says: the tag's UID (hex, upper case) and its read counter. */
    record Lettura(String uid, int contatore) {}

    /** Decrypts picc with key 1; null when it is not 16 hex bytes or does not start with C7. */
    static Lettura leggi(byte[] k1, String picc) {
        byte[] c = daHex(picc);
        if (c == null || c.length != 16) return null;
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k1, "AES"), new IvParameterSpec(new byte[16]));
            byte[] p = aes.doFinal(c);
            if ((p[0] & 0xFF) != 0xC7) return null;
            return new Lettura(hex(Arrays.copyOfRange(p, 1, 8)), (p[8] & 0xFF) | (p[9] & 0xFF) << 8 | (p[10] & 0xFF) << 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The 8-byte SDMMAC (hex) that a tag with key 2 = k2, this UID and counter must show. */
    static String cmac(byte[] k2, String uid, int contatore) {
        byte[] id = daHex(uid);
        byte[] sv = new byte[16];
        System.arraycopy(new byte[] {0x3C, (byte) 0xC3, 0x00, 0x01, 0x00, (byte) 0x80}, 0, sv, 0, 6);
        System.arraycopy(id, 0, sv, 6, 7);
        sv[13] = (byte) contatore;
        sv[14] = (byte) (contatore >>> 8);
        sv[15] = (byte) (contatore >>> 16);
        byte[] m = cmacAes(cmacAes(k2, sv), new byte[0]);
        byte[] r = new byte[8];
        for (int i = 0; i < 8; i++) r[i] = m[2 * i + 1];
        return hex(r);
    }

    static byte[] cmacAes(byte[] chiave, byte[] dati) {
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(chiave));
        mac.update(dati, 0, dati.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    /** Hex to bytes; null when the text is not hex. */
    static byte[] daHex(String s) {
        if (s == null || s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) return null;
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }
}
