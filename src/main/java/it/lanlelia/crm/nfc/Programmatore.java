package it.lanlelia.crm.nfc;

import java.io.IOException;
import java.util.Arrays;

/**
 * La ricetta per portare un NTAG424 DNA dallo stato di fabbrica all'uso
 * reale: indirizzo scritto nel NDEF, firma a ogni tocco accesa, chiavi da
 * quella di fabbrica a quelle del gestionale.
 *
 * <p>Si autentica sempre la chiave 0 ATTUALE (di fabbrica o quella corrente).
 * La chiave 0 stessa si cambia solo alla fine. Alla fine rileggiamo il tag:
 * indirizzo giusto e, se abbiamo le chiavi, CMAC verificato. Logica pura
 * intorno a {@link Ntag424}.
 */
public final class Programmatore {
    private static final int VERSIONE_CHIAVE = 1;

    /** Tag di fabbrica: tutte le chiavi a zero. */
    public static final byte[] FABBRICA = new byte[16];

    /** Impostazioni del file NDEF prima di scriverlo: opzioni e diritti d'accesso, senza SUN. */
    static final byte[] FILE_LIBERO = {
        (byte) 0x00, (byte) 0xE0, (byte) 0xEE,
    };

    /** Informa il chiamante man mano (l'UI mostra la fase in corso). */
    public interface Passi {
        void passo(String messaggio);
    }

    /** Un gruppo di chiavi 0, 1 e 2 (null = voce non usata). */
    public static final class Chiavi {
        public final byte[] k0;
        public final byte[] k1;
        public final byte[] k2;

        public Chiavi(byte[] k0, byte[] k1, byte[] k2) {
            this.k0 = k0;
            this.k1 = k1;
            this.k2 = k2;
        }

        /** Il tag appena tirato fuori dalla scatola. */
        public static Chiavi fabbrica() {
            return new Chiavi(FABBRICA, FABBRICA, FABBRICA);
        }

        public boolean complete() {
            return k0 != null && k1 != null && k2 != null;
        }
    }

    /** Il risultato della rilettura finale. */
    public static final class Esito {
        public final String uid;
        public final int contatore;       // contatore di tocchi verificato (-1 senza chiavi 1 e 2)
        public final boolean verificato;  // CMAC del SUN verificato con le chiavi usate
        public final boolean chiaviCambiate;
        public final String picc;         // PICCData
        public final String cmac;

        /**
         * sun must hold PICCData at index 0 and CMAC at index 1.
         */
        Esito(String uid, int contatore, boolean verificato, boolean chiaviCambiate, String[] sun) {
            this.uid = uid;
            this.contatore = contatore;
            this.verificato = verificato;
            this.chiaviCambiate = chiaviCambiate;
            picc = sun[0];
            cmac = sun[1];
        }
    }

    private Programmatore() {
    }

    /**
     * Controllo puro dei parametri prima di toccare il tag.
     *
     * @return null se tutto torna, altrimenti il motivo in italiano
     */
    public static String controlla(String indirizzo, Chiavi attuali, Chiavi nuove) {
        if (!Ndef.modelloValido(indirizzo)) {
            return "L'indirizzo da scrivere non e' quello del gestionale (deve finire con "
                    + "/timbra/tag?picc=...&cmac=...).";
        }
        if (attuali.k0 == null) {
            return "Serve la chiave 0 attuale del tag (di fabbrica: tutti zeri).";
        }
        // Without new keys only reprogramming is allowed, and a factory key 0 must always be
        // replaced.
        if (nuove == null) {
            return fabbrica(attuali.k0)
                    ? "Un tag di fabbrica va programmato con chiavi nuove: premi "
                        + "«Genera chiavi nuove» nella pagina del gestionale."
                    : null;
        }
        if (!nuove.complete()) {
            return "Dal gestionale servono tutte e tre le chiavi nuove (0, 1 e 2).";
        }
        if (fabbrica(nuove.k0) || fabbrica(nuove.k1) || fabbrica(nuove.k2)) {
            return "Le chiavi nuove non possono essere quelle di fabbrica (tutti zeri).";
        }
        // cambia needs the current keys 1 and 2 as the old values of the change.
        if (attuali.k1 == null || attuali.k2 == null) {
            return "Per cambiare le chiavi di un tag gia' programmato servono anche le chiavi 1 e 2 attuali.";
        }
        return null;
    }

    /**
     * null never counts as a factory key.
     */
    static boolean fabbrica(byte[] chiave) {
        return chiave != null && Arrays.equals(chiave, FABBRICA);
    }

    /** Le impostazioni SUN del file NDEF, con gli offset del file da scrivere. */
    static byte[] impostazioniSun(int[] offset) {
        byte[] picc = Ev2.lsb3(offset[0]);
        byte[] cmac = Ev2.lsb3(offset[1]);
        return Ev2.unisci(
                new byte[] {
                    (byte) 0x40,                   // opzioni del file
                    (byte) 0x00, (byte) 0xE0,      // diritti d'accesso del file
                    (byte) 0xC1,                   // opzioni SDM
                    (byte) 0xFF, (byte) 0x12,      // diritti d'accesso SDM
                },
                picc, cmac, cmac);
    }

    /**
     * La ricetta completa su un tag gia' collegato al lettore. Non chiude
     * il collegamento.
     *
     * @return l'esito della rilettura di verifica
     * @throws IllegalArgumentException se i parametri non passano {@link #controlla}
     * @throws IOException se cade il collegamento a meta'
     * @throws Ev2.ErroreTag se il tag rifiuta un comando
     */
    public static Esito programma(Ntag424 t, byte[] uid, String indirizzo,
                                  Chiavi attuali, Chiavi nuove) throws IOException, Ev2.ErroreTag {
        return programma(t, uid, indirizzo, attuali, nuove, fase -> {
        });
    }

    public static Esito programma(Ntag424 t, byte[] uid, String indirizzo,
                                  Chiavi attuali, Chiavi nuove, Passi passi)
            throws IOException, Ev2.ErroreTag {
        String guasto = controlla(indirizzo, attuali, nuove);
        if (guasto != null) {
            throw new IllegalArgumentException(guasto);
        }

        byte[] ndef = Ndef.file(indirizzo);
        int[] offset = Ndef.offset(ndef);

        passi.passo("Apro il tag con la chiave 0");
        t.selezionaApplicazione();
        // The new key 0 is a fallback only when new keys are given.
        byte[] kx = autenticaChiaveZero(t, attuali.k0, nuove == null ? null : nuove.k0);

        // 1) impostazioni del file senza SUN
        t.impostaFile(FILE_LIBERO);

        // 2) l'indirizzo in chiaro, poi la firma accesa
        passi.passo("Scrivo l'indirizzo del gestionale");
        t.selezionaApplicazione();
        t.selezionaFileNdef();
        t.scriviNdef(ndef);
        passi.passo("Accendo la firma a ogni tocco");
        t.selezionaApplicazione();
        // Selecting the application drops the earlier authentication, so key 0 is authenticated
        // again before changing the file settings.
        t.autentica(0, kx);
        t.impostaFile(impostazioniSun(offset));

        // 3) le chiavi: 1 e 2 a parte, la 0 per ultima
        if (nuove != null) {
            passi.passo("Cambio le chiavi");
            // Keys 1 and 2 change before key 0. Changing key 0 ends the session opened with kx
            // that these changes rely on.
            cambia(t, 1, attuali.k1, nuove.k1, kx);
            cambia(t, 2, attuali.k2, nuove.k2, kx);
            // If authentication succeeded only with the new key 0, key 0 is already rotated and
            // rewriting it is skipped.
            if (!Arrays.equals(kx, nuove.k0)) {
                t.cambiaChiave(0, kx, nuove.k0, VERSIONE_CHIAVE);
            }
        }

        // 4) rilettura: l'indirizzo giusto, e il CMAC se abbiamo le chiavi
        passi.passo("Rileggo e verifico il tag");
        t.selezionaApplicazione();
        t.selezionaFileNdef();
        // Reads back exactly as many bytes as were written.
        String url = Ndef.url(t.leggiNdef(ndef.length));
        String[] sun = Ndef.codiciSun(url);
        // controlla has already required the address to contain "picc=", so indexOf cannot be -1.
        // Only the part before the codes is compared, because the tag fills picc and cmac with
        // fresh values on every read.
        if (url == null || !url.startsWith(indirizzo.substring(0, indirizzo.indexOf("picc=")))) {
            throw new Ev2.ErroreTag(0, "Il tag riletto non porta l'indirizzo appena scritto.");
        }
        if (sun == null) {
            throw new Ev2.ErroreTag(0, "Il tag riletto non ha il SUN acceso.");
        }

        // con le chiavi 1 e 2 si torna anche il numero di tocchi
        byte[] k1 = nuove != null ? nuove.k1 : attuali.k1;
        byte[] k2 = nuove != null ? nuove.k2 : attuali.k2;
        String hexUid = Ev2.hex(uid);
        // Without keys 1 and 2 the PICC data cannot be decrypted nor the CMAC checked. The result
        // carries -1 and verificato false.
        if (k1 == null || k2 == null) {
            return new Esito(hexUid, -1, false, false, sun);
        }
        Object[] piccData = Ev2.decifraPicc(k1, sun[0]);
        // A different UID in the PICC data means the tag is not mirroring its real UID.
        if (!hexUid.equals(piccData[0])) {
            throw new Ev2.ErroreTag(0, "Il tag riletto porta l'UID " + piccData[0]
                    + " invece di " + hexUid + " (UID casuale acceso?).");
        }
        int contatore = (int) piccData[1];
        // Hex case from the tag may differ, so the comparison ignores it.
        if (!Ev2.cmacSun(k2, uid, contatore).equalsIgnoreCase(sun[1])) {
            throw new Ev2.ErroreTag(0, "La firma del tag riletto non torna con la chiave 2.");
        }
        return new Esito(hexUid, contatore, true, nuove != null, sun);
    }

    /**
     * Auth con la chiave 0 attuale; se il tag la rifiuta, con quella nuova
     * (rotazione interrotta a meta').
     *
     * @return la chiave con cui siamo entrati
     */
    private static byte[] autenticaChiaveZero(Ntag424 t, byte[] attuale, byte[] nuova)
            throws IOException, Ev2.ErroreTag {
        try {
            t.autentica(0, attuale);
            return attuale;
        } catch (Ev2.ErroreTag rifiuto) {
            // 0x91AE: chiave rifiutata
            if (rifiuto.sw != 0x91AE || nuova == null) {
                // 0x91AE with no new key to try gets a clearer message. Every other status is
                // rethrown unchanged.
                if (rifiuto.sw == 0x91AE) {
                    throw new Ev2.ErroreTag(rifiuto.sw, "La chiave 0 attuale non e' quella del tag.");
                }
                throw rifiuto;
            }
            // After the rejection the application is selected again before retrying with the new
            // key 0.
            t.selezionaApplicazione();
            t.autentica(0, nuova);
            return nuova;   // siamo in piena rotazione: finiamo da li'
        }
    }

    /**
     * Cambio di una chiave. Se il tag rifiuta la chiave vecchia (0x911E), la
     * chiave e' forse gia' quella nuova da una rotazione interrotta: si riapre
     * con la chiave 0 e si riscrive la nuova sopra se stessa.
     */
    private static void cambia(Ntag424 t, int numero, byte[] vecchia, byte[] nuova, byte[] aperta)
            throws IOException, Ev2.ErroreTag {
        try {
            t.cambiaChiave(numero, vecchia, nuova, VERSIONE_CHIAVE);
        } catch (Ev2.ErroreTag vecchiaNonValida) {
            if (vecchiaNonValida.sw != 0x911E) {
                throw vecchiaNonValida;
            }
            t.selezionaApplicazione();
            t.autentica(0, aperta);
            try {
                // A rejected command leaves the tag unauthenticated, hence the reselect and auth
                // above. Writing the new key over itself succeeds only if the tag already holds
                // it.
                t.cambiaChiave(numero, nuova, nuova, VERSIONE_CHIAVE);
            } catch (Ev2.ErroreTag anche) {
                if (anche.sw != 0x911E) {
                    throw anche;
                }
                // The old key was refused and the new one too, so the tag holds neither.
                throw new Ev2.ErroreTag(anche.sw,
                        "La chiave " + numero + " attuale non e' quella scritta.");
            }
        }
    }
}
