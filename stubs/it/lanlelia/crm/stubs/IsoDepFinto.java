/*
 * Stand-in for the ISO-DEP link between the phone and a tag, for runs under Robolectric. A shadow
 * of android.nfc.tech.IsoDep (extending Robolectric's): transceive() hands each APDU of a tag made
 * by TelefonoNfc.tag(...) to its Ntag424Finto and returns the simulator's answer. Other tags keep
 * Robolectric's canned answers. Registered in src/test/resources/robolectric.properties (shadows=).
 */
package it.lanlelia.crm.stubs;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class IsoDepFinto extends ShadowIsoDep {
    @RealObject private IsoDep reale;

    /** The simulated tags, by UID in hex. */
    private static final Map<String, Ntag424Finto> TAG = new ConcurrentHashMap<>();
    /** Exchanges left before a tag is lifted off the phone, by UID in hex. */
    private static final Map<String, Integer> RESTANO = new ConcurrentHashMap<>();

    static void collega(Ntag424Finto tag) {
        String uid = hex(tag.uid());
        TAG.put(uid, tag);
        RESTANO.remove(uid);
    }

    static void staccaDopo(Ntag424Finto tag, int scambi) {
        RESTANO.put(hex(tag.uid()), scambi);
    }

    static void azzera() {
        TAG.clear();
        RESTANO.clear();
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        String uid = hex(reale.getTag().getId());
        Ntag424Finto tag = TAG.get(uid);
        if (tag == null) return super.transceive(apdu);
        if (!isConnected()) throw new IllegalStateException("Call connect() first!");
        Integer restano = RESTANO.get(uid);
        if (restano != null) {
            if (restano <= 0) throw new TagLostException("Tag was lost.");
            RESTANO.put(uid, restano - 1);
        }
        return tag.scambia(apdu);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }
}
