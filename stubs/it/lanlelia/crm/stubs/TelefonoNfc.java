/*
 * Stand-in for the phone's NFC side, for runs under Robolectric: an enabled NFC adapter, the
 * android.nfc.Tag the system would build for a simulated NTAG 424 DNA (NFC-A, ISO-DEP, and NDEF
 * with its link already read), the touch of a tag in reader mode, and the NDEF_DISCOVERED intent
 * the system sends when the app is not in reader mode. ISO-DEP traffic goes through IsoDepFinto.
 */
package it.lanlelia.crm.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNfcAdapter;

public final class TelefonoNfc {
    private TelefonoNfc() {}

    /** A phone with NFC, switched on, and no simulated tags yet. Call it in the setup. */
    public static void prepara(Context contesto) {
        Shadows.shadowOf(contesto.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Shadows.shadowOf(NfcAdapter.getDefaultAdapter(contesto)).setEnabled(true);
        IsoDepFinto.azzera();
    }

    /** The user switches NFC on or off: the app hears it through ACTION_ADAPTER_STATE_CHANGED. */
    public static void acceso(Context contesto, boolean acceso) {
        Shadows.shadowOf(NfcAdapter.getDefaultAdapter(contesto)).setEnabled(acceso);
        contesto.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            .setPackage(contesto.getPackageName())
            .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, acceso ? NfcAdapter.STATE_ON : NfcAdapter.STATE_OFF));
    }

    /** The tag as the phone sees it when the simulator is laid on it: a new touch each time. */
    public static Tag tag(Ntag424Finto simulatore) {
        IsoDepFinto.collega(simulatore);
        return tag(simulatore.uid(), simulatore.url(), true);
    }

    /**
     * A tag with this UID; with a link (url not null) it has NDEF, with iso it has ISO-DEP. A tag
     * with ISO-DEP but no simulator gets Robolectric's canned answers.
     */
    public static Tag tag(byte[] uid, String url, boolean iso) {
        List<Integer> tecniche = new ArrayList<>();
        List<Bundle> extra = new ArrayList<>();
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) (iso ? 0x20 : 0x00));
        nfcA.putByteArray(NfcA.EXTRA_ATQA, iso ? new byte[] {0x44, 0x03} : new byte[] {0x44, 0x00});
        tecniche.add(TagTechnology.NFC_A);
        extra.add(nfcA);
        if (iso) {
            Bundle isoDep = new Bundle();
            isoDep.putByteArray(IsoDep.EXTRA_HIST_BYTES, new byte[] {(byte) 0x80});
            tecniche.add(TagTechnology.ISO_DEP);
            extra.add(isoDep);
        }
        if (url != null) {
            Bundle ndef = new Bundle();
            ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, messaggio(url));
            ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, iso ? 254 : 137);
            ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
            ndef.putInt(Ndef.EXTRA_NDEF_TYPE, iso ? Ndef.TYPE_4 : Ndef.TYPE_2);
            tecniche.add(TagTechnology.NDEF);
            extra.add(ndef);
        }
        int[] codici = new int[tecniche.size()];
        for (int i = 0; i < codici.length; i++) codici[i] = tecniche.get(i);
        return Tag.createMockTag(uid, codici, extra.toArray(new Bundle[0]), 0L);
    }

    /**
     * The tag touches the phone: it goes to the reader-mode callback the resumed activity set, on
     * this thread. False if NFC is off or no activity has reader mode on (then nothing happens).
     */
    public static boolean tocca(Context contesto, Tag tag) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(contesto);
        ShadowNfcAdapter adattatore = Shadows.shadowOf(nfc);
        if (!nfc.isEnabled() || !adattatore.isInReaderMode()) return false;
        adattatore.dispatchTagDiscovered(tag);
        return true;
    }

    /** After this many more APDUs the tag leaves the field: transceive then throws TagLostException. */
    public static void staccaDopo(Ntag424Finto simulatore, int scambi) {
        IsoDepFinto.staccaDopo(simulatore, scambi);
    }

    /** The intent for a touch of the simulated tag while the app is not in reader mode. */
    public static Intent intento(Ntag424Finto simulatore) {
        return intento(tag(simulatore));
    }

    /** The intent the system starts the app with for a tag's link (to onCreate, or onNewIntent). */
    public static Intent intento(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        NdefMessage messaggio = ndef == null ? null : ndef.getCachedNdefMessage();
        Intent intento = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        if (messaggio != null) {
            Uri uri = messaggio.getRecords()[0].toUri();
            if (uri != null) intento.setData(uri);
            intento.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {messaggio});
        }
        intento.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intento.putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        return intento;
    }

    private static NdefMessage messaggio(String url) {
        return new NdefMessage(NdefRecord.createUri(url));
    }
}
