/*
 * Part of the stand-in for the company's gestionale, for runs and tests on this machine: the check
 * of the SUN codes that an NTAG 424 DNA tag writes into its link. picc = AES-CBC (zero IV) under
 * key 1 of C7 ‖ UID(7) ‖ counter(3, LSB first) ‖ 5 pad bytes; cmac = odd-indexed 8 bytes of
 * CMAC(session key, empty), session key = CMAC(key 2, 3C C3 00 01 00 80 ‖ UID ‖ counter).
 */
package it.lanlelia.crm.stubs;

import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

final class Sun {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /** What picc says: the tag's UID (hex, upper case) and its read counter. */
    record Lettura(String uid, int contatore) {}

    /** Decrypts picc with key 1; null when it is not 16 hex bytes or does not start with C7. */
    static Lettura leggi(byte[] k1, String picc) {
        try {
            byte[] c = HEX.parseHex(picc);
            if (c.length != 16) return null;
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k1, "AES"), new IvParameterSpec(new byte[16]));
            byte[] p = aes.doFinal(c);
            if ((p[0] & 0xFF) != 0xC7) return null;
            return new Lettura(hex(Arrays.copyOfRange(p, 1, 8)), (p[8] & 0xFF) | (p[9] & 0xFF) << 8 | (p[10] & 0xFF) << 16);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SDMMAC (16 hex digits) that a tag with key 2 = k2, this UID and counter shows. */
    static String cmac(byte[] k2, String uid, int contatore) {
        byte[] sv = Arrays.copyOf(new byte[] {0x3C, (byte) 0xC3, 0x00, 0x01, 0x00, (byte) 0x80}, 16);
        System.arraycopy(HEX.parseHex(uid), 0, sv, 6, 7);
        sv[13] = (byte) contatore;
        sv[14] = (byte) (contatore >>> 8);
        sv[15] = (byte) (contatore >>> 16);
        byte[] m = cmacAes(cmacAes(k2, sv), new byte[0]), r = new byte[8];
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

    static String hex(byte[] b) { return HEX.formatHex(b); }
}
