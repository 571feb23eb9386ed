/*
 * Stand-in for the NXP NTAG 424 DNA chip (a device that can't be had here), for runs under
 * Robolectric: a simulated tag answering the APDUs of it.lanlelia.crm.nfc.Ntag424 as the datasheet says.
 */
package it.lanlelia.crm.stubs;

import it.lanlelia.crm.nfc.Ndef;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the NXP NTAG 424 DNA chip, for tests under Robolectric, where no real tag (a
 * device) can be had. It answers the APDUs that {@code it.lanlelia.crm.nfc.Ntag424} sends the way
 * NXP's NTAG 424 DNA datasheet (and application note AN12196) describes them, computing every
 * answer from its own state: the 7-byte UID, the five AES keys of the NDEF application (all zero
 * at factory) with their versions, what is selected, the 256-byte NDEF file (zero at factory),
 * its settings (communication mode, access rights, SDM options and offsets) and the SDM read
 * counter.
 *
 * <p>Commands: ISO SELECT of the NDEF application (by name D2760000850101 or by id E110) and of
 * the NDEF file E104; ISOUpdateBinary and ISOReadBinary (with SUN mirroring when SDM is on);
 * AuthenticateEV2First (AES); ChangeFileSettings and ChangeKey in CommMode.Full. Not modelled,
 * answered as unknown or refused: the CC and proprietary files, LRP, GetFileSettings, GetVersion
 * and the other native commands, SDM encrypted file data and read counter limit.
 */
public final class Ntag424Finto {

    private static final byte[] NOME_APPLICAZIONE =
            {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    private static final int DIMENSIONE_FILE = 256;
    private static final int NUMERO_CHIAVI = 5;
    private static final int NESSUNA = -1;

    /** Un comando rifiutato con la sua parola di stato. */
    private static final class Rifiuto extends Exception {
        final int sw;

        Rifiuto(int sw) {
            super(null, null, false, false);
            this.sw = sw;
        }
    }

    private final byte[] uid;
    private final byte[][] chiavi = new byte[NUMERO_CHIAVI][16];
    private final int[] versioni = new int[NUMERO_CHIAVI];
    private final byte[] file = new byte[DIMENSIONE_FILE];
    private final SecureRandom caso = new SecureRandom();

    // impostazioni del file NDEF (02h), di fabbrica: in chiaro, accesso libero, cambio con la chiave 0
    private int opzioniFile = 0x00;
    private int diritti = 0xE0EE;   // RW | Change | Read | Write, un nibble ciascuno
    private int opzioniSdm;
    private int dirittiSdm;         // RFU | CtrRet | MetaRead | FileRead
    private int offsetUid = NESSUNA;
    private int offsetContatore = NESSUNA;
    private int offsetPicc = NESSUNA;
    private int offsetIngressoMac = NESSUNA;
    private int offsetMac = NESSUNA;
    private int contatoreLetture;

    private boolean applicazioneScelta;
    private boolean fileScelto;

    // autenticazione a meta' (dopo 90 71) e sessione
    private byte[] rndB;
    private int chiaveInAttesa = NESSUNA;
    private int chiaveSessione = NESSUNA;
    private byte[] ti;
    private byte[] kEnc;
    private byte[] kMac;
    private int contatoreComandi;

    public Ntag424Finto(byte[] uid) {
        if (uid == null || uid.length != 7) {
            throw new IllegalArgumentException("L'UID di un NTAG 424 DNA e' di 7 byte.");
        }
        this.uid = uid.clone();
    }

    public byte[] uid() {
        return uid.clone();
    }

    /** Un tocco di un telefono: nuova attivazione, lettura del file NDEF, l'URI che vi si trova. */
    public String url() {
        applicazioneScelta = false;
        fileScelto = false;
        fineSessione();
        rndB = null;
        if (!libero(diritti >> 4 & 0xF) && !libero(diritti >> 12)) {
            return null;
        }
        return Ndef.url(contenutoLetto());
    }

    /** Un APDU al tag, la sua risposta con la parola di stato in fondo. */
    public byte[] scambia(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        if (cla != 0x90 || ins != 0xAF) {
            rndB = null;   // ogni altro comando interrompe un'autenticazione a meta'
        }
        try {
            if (cla == 0x00) {
                switch (ins) {
                    case 0xA4: return seleziona(apdu);
                    case 0xD6: return scriviBinario(apdu);
                    case 0xB0: return leggiBinario(apdu);
                    default: return sw(0x6D00);
                }
            }
            if (cla != 0x90) {
                return sw(0x6E00);
            }
            if (apdu[2] != 0 || apdu[3] != 0) {
                return sw(0x6A86);
            }
            try {
                byte[] dati = datiNativi(apdu);
                switch (ins) {
                    case 0x71: return autenticaPrimo(dati);
                    case 0xAF: return autenticaSecondo(dati);
                    case 0x5F: return cambiaImpostazioni(dati);
                    case 0xC4: return cambiaChiave(dati);
                    default: throw new Rifiuto(0x911C);
                }
            } catch (Rifiuto r) {
                // un errore chiude l'autenticazione
                fineSessione();
                throw r;
            }
        } catch (Rifiuto r) {
            return sw(r.sw);
        }
    }

    // ---- ISO 7816-4

    private static byte[] datiIso(byte[] apdu) throws Rifiuto {
        if (apdu.length < 6) {
            throw new Rifiuto(0x6700);
        }
        int lc = apdu[4] & 0xFF;
        if (lc == 0 || (apdu.length != 5 + lc && apdu.length != 6 + lc)) {
            throw new Rifiuto(0x6700);
        }
        return Arrays.copyOfRange(apdu, 5, 5 + lc);
    }

    private byte[] seleziona(byte[] apdu) throws Rifiuto {
        byte[] dati = datiIso(apdu);
        int p1 = apdu[2] & 0xFF;
        if (p1 == 0x04) {
            if (!Arrays.equals(dati, NOME_APPLICAZIONE)) {
                throw new Rifiuto(0x6A82);
            }
            scegliApplicazione();
            return sw(0x9000);
        }
        if (p1 != 0x00 || dati.length != 2) {
            throw new Rifiuto(0x6A86);
        }
        int id = (dati[0] & 0xFF) << 8 | (dati[1] & 0xFF);
        if (id == 0xE110) {
            scegliApplicazione();
        } else if (id == 0xE104 && applicazioneScelta) {
            fileScelto = true;
        } else {
            throw new Rifiuto(0x6A82);
        }
        return sw(0x9000);
    }

    private void scegliApplicazione() {
        applicazioneScelta = true;
        fileScelto = false;
        fineSessione();
    }

    /** Offset da P1-P2, o da P2 se P1 indica il file corto (02h, il file NDEF). */
    private int offsetIso(byte[] apdu) throws Rifiuto {
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        if ((p1 & 0x80) != 0) {
            if ((p1 & 0x1F) != 0x02 || !applicazioneScelta) {
                throw new Rifiuto(0x6A82);
            }
            fileScelto = true;
            return p2;
        }
        if (!fileScelto) {
            throw new Rifiuto(0x6986);
        }
        return p1 << 8 | p2;
    }

    /** Accesso ISO: libero (E), o sessione con la chiave giusta se il file e' in chiaro. */
    private void permesso(int chiave, int alternativa) throws Rifiuto {
        if (libero(chiave) || libero(alternativa)) {
            return;
        }
        boolean nostra = chiaveSessione != NESSUNA
                && (chiaveSessione == chiave || chiaveSessione == alternativa);
        if (!nostra || (opzioniFile & 0x03) != 0) {
            throw new Rifiuto(0x6982);
        }
    }

    private byte[] scriviBinario(byte[] apdu) throws Rifiuto {
        byte[] dati = datiIso(apdu);
        int offset = offsetIso(apdu);
        permesso(diritti & 0xF, diritti >> 12);
        if (offset + dati.length > DIMENSIONE_FILE) {
            throw new Rifiuto(0x6700);
        }
        System.arraycopy(dati, 0, file, offset, dati.length);
        return sw(0x9000);
    }

    private byte[] leggiBinario(byte[] apdu) throws Rifiuto {
        if (apdu.length != 5) {
            throw new Rifiuto(0x6700);
        }
        int offset = offsetIso(apdu);
        permesso(diritti >> 4 & 0xF, diritti >> 12);
        if (offset >= DIMENSIONE_FILE) {
            throw new Rifiuto(0x6B00);
        }
        int chiesti = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
        byte[] letto = libero(diritti >> 4 & 0xF) || libero(diritti >> 12) ? contenutoLetto() : file;
        return unisci(Arrays.copyOfRange(letto, offset, Math.min(DIMENSIONE_FILE, offset + chiesti)),
                sw(0x9000));
    }

    /** Il file come lo si legge con accesso libero: col SUN acceso il contatore avanza e si specchia. */
    private byte[] contenutoLetto() {
        byte[] f = file.clone();
        if ((opzioniFile & 0x40) == 0) {
            return f;
        }
        contatoreLetture = (contatoreLetture + 1) & 0xFFFFFF;
        boolean conUid = (opzioniSdm & 0x80) != 0;
        boolean conContatore = (opzioniSdm & 0x40) != 0;
        byte[] contatore = {(byte) contatoreLetture, (byte) (contatoreLetture >>> 8),
                (byte) (contatoreLetture >>> 16)};
        byte[] uidSpecchiato = conUid ? uid : new byte[0];
        byte[] contatoreSpecchiato = conContatore ? contatore : new byte[0];
        int meta = dirittiSdm >> 4 & 0xF;
        int lettura = dirittiSdm & 0xF;
        if (meta == 0xE) {
            if (offsetUid != NESSUNA) {
                specchia(f, offsetUid, uid);
            }
            if (offsetContatore != NESSUNA) {
                specchia(f, offsetContatore, new byte[] {contatore[2], contatore[1], contatore[0]});
            }
        } else if (meta < NUMERO_CHIAVI) {
            // PICCDataTag (UID, contatore, lunghezza UID) || UID || contatore || riempimento casuale
            byte[] picc = new byte[16];
            caso.nextBytes(picc);
            picc[0] = (byte) ((conUid ? 0x87 : 0) | (conContatore ? 0x40 : 0));
            byte[] dentro = unisci(uidSpecchiato, contatoreSpecchiato);
            System.arraycopy(dentro, 0, picc, 1, dentro.length);
            specchia(f, offsetPicc, aesCbc(Cipher.ENCRYPT_MODE, chiavi[meta], new byte[16], picc));
        }
        if (lettura < NUMERO_CHIAVI) {
            byte[] sv2 = unisci(new byte[] {0x3C, (byte) 0xC3, 0x00, 0x01, 0x00, (byte) 0x80},
                    uidSpecchiato, contatoreSpecchiato);
            sv2 = Arrays.copyOf(sv2, (sv2.length + 15) / 16 * 16);
            byte[] chiaveSessioneSdm = cmac(chiavi[lettura], sv2);
            byte[] mac = dispari(cmac(chiaveSessioneSdm,
                    Arrays.copyOfRange(f, offsetIngressoMac, offsetMac)));
            specchia(f, offsetMac, mac);
        }
        return f;
    }

    private static void specchia(byte[] f, int offset, byte[] dati) {
        StringBuilder sb = new StringBuilder();
        for (byte b : dati) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        for (int i = 0; i < sb.length(); i++) {
            f[offset + i] = (byte) sb.charAt(i);
        }
    }

    // ---- comandi nativi, incapsulati in ISO: 90 INS 00 00 [Lc dati] 00

    private static byte[] datiNativi(byte[] apdu) throws Rifiuto {
        if (apdu.length <= 5) {
            return new byte[0];
        }
        int lc = apdu[4] & 0xFF;
        if (apdu.length != 5 + lc && apdu.length != 6 + lc) {
            throw new Rifiuto(0x917E);
        }
        return Arrays.copyOfRange(apdu, 5, 5 + lc);
    }

    private byte[] autenticaPrimo(byte[] dati) throws Rifiuto {
        fineSessione();   // un'autenticazione nuova chiude quella in corso
        if (!applicazioneScelta) {
            throw new Rifiuto(0x919D);
        }
        if (dati.length < 2 || dati.length != 2 + (dati[1] & 0xFF)) {
            throw new Rifiuto(0x917E);
        }
        int numero = dati[0] & 0xFF;
        if (numero >= NUMERO_CHIAVI) {
            throw new Rifiuto(0x9140);
        }
        chiaveInAttesa = numero;
        rndB = new byte[16];
        caso.nextBytes(rndB);
        return unisci(aesCbc(Cipher.ENCRYPT_MODE, chiavi[numero], new byte[16], rndB), sw(0x91AF));
    }

    private byte[] autenticaSecondo(byte[] dati) throws Rifiuto {
        byte[] b = rndB;
        rndB = null;
        if (b == null) {
            throw new Rifiuto(0x911C);
        }
        if (dati.length != 32) {
            throw new Rifiuto(0x917E);
        }
        byte[] chiave = chiavi[chiaveInAttesa];
        byte[] chiaro = aesCbc(Cipher.DECRYPT_MODE, chiave, new byte[16], dati);
        byte[] a = Arrays.copyOf(chiaro, 16);
        if (!Arrays.equals(Arrays.copyOfRange(chiaro, 16, 32), aSinistra(b))) {
            throw new Rifiuto(0x91AE);
        }
        ti = new byte[4];
        caso.nextBytes(ti);
        // SV = etichetta || RndA[15..14] || (RndA[13..8] ^ RndB[15..10]) || RndB[9..0] || RndA[7..0]
        byte[] sv = new byte[32];
        System.arraycopy(a, 0, sv, 6, 2);
        for (int i = 0; i < 6; i++) {
            sv[8 + i] = (byte) (a[2 + i] ^ b[i]);
        }
        System.arraycopy(b, 6, sv, 14, 10);
        System.arraycopy(a, 8, sv, 24, 8);
        byte[] etichette = {(byte) 0xA5, 0x5A, 0x5A, (byte) 0xA5};
        byte[][] chiaviSv = new byte[2][];
        for (int k = 0; k < 2; k++) {
            sv[0] = etichette[2 * k];
            sv[1] = etichette[2 * k + 1];
            sv[2] = 0x00;
            sv[3] = 0x01;
            sv[4] = 0x00;
            sv[5] = (byte) 0x80;
            chiaviSv[k] = cmac(chiave, sv);
        }
        kEnc = chiaviSv[0];
        kMac = chiaviSv[1];
        chiaveSessione = chiaveInAttesa;
        contatoreComandi = 0;
        // TI || RndA ruotato || PDcap2 || PCDcap2, capacita' a zero
        byte[] risposta = unisci(ti, aSinistra(a), new byte[12]);
        return unisci(aesCbc(Cipher.ENCRYPT_MODE, chiave, new byte[16], risposta), sw(0x9100));
    }

    private void fineSessione() {
        chiaveSessione = NESSUNA;
        ti = null;
        kEnc = null;
        kMac = null;
    }

    private byte[] cambiaImpostazioni(byte[] dati) throws Rifiuto {
        if (!applicazioneScelta) {
            throw new Rifiuto(0x919D);
        }
        if (dati.length < 1) {
            throw new Rifiuto(0x917E);
        }
        if (dati[0] != 0x02) {
            throw new Rifiuto(0x91F0);
        }
        int cambio = diritti >> 8 & 0xF;
        byte[] resto = Arrays.copyOfRange(dati, 1, dati.length);
        if (chiaveSessione == NESSUNA && libero(cambio)) {
            applica(resto);
            return sw(0x9100);
        }
        if (chiaveSessione == NESSUNA) {
            throw new Rifiuto(0x91AE);
        }
        if (chiaveSessione != cambio) {
            throw new Rifiuto(0x919D);
        }
        applica(apri(0x5F, new byte[] {dati[0]}, resto));
        return rispostaFirmata();
    }

    /** FileOption, AccessRights e, col SDM, SDMOptions, SDMAccessRights e gli offset. */
    private void applica(byte[] s) throws Rifiuto {
        if (s.length < 3) {
            throw new Rifiuto(0x917E);
        }
        int opzioni = s[0] & 0xFF;
        int nuoviDiritti = (s[1] & 0xFF) << 8 | (s[2] & 0xFF);
        if ((opzioni & ~0x43) != 0 || (opzioni & 0x03) == 0x02 || !chiaviValide(nuoviDiritti, 4)) {
            throw new Rifiuto(0x919E);
        }
        int sdm = 0;
        int sdmDiritti = 0;
        int[] offset = {NESSUNA, NESSUNA, NESSUNA, NESSUNA, NESSUNA};
        int i = 3;
        if ((opzioni & 0x40) != 0) {
            if (s.length < 6) {
                throw new Rifiuto(0x917E);
            }
            sdm = s[3] & 0xFF;
            sdmDiritti = (s[4] & 0xFF) << 8 | (s[5] & 0xFF);
            i = 6;
            // solo specchio ASCII; dati del file cifrati e limite del contatore non modellati qui
            if ((sdm & 0x01) == 0 || (sdm & 0x3E) != 0 || sdmDiritti >> 12 != 0xF
                    || !chiaviValide(sdmDiritti, 3)) {
                throw new Rifiuto(0x919E);
            }
            int meta = sdmDiritti >> 4 & 0xF;
            int[] quali = new int[5];
            int n = 0;
            if (meta == 0xE && (sdm & 0x80) != 0) {
                quali[n++] = 0;
            }
            if (meta == 0xE && (sdm & 0x40) != 0) {
                quali[n++] = 1;
            }
            if (meta < NUMERO_CHIAVI) {
                quali[n++] = 2;
            }
            if ((sdmDiritti & 0xF) != 0xF) {
                quali[n++] = 3;
                quali[n++] = 4;
            }
            if (s.length != i + 3 * n) {
                throw new Rifiuto(0x917E);
            }
            for (int q = 0; q < n; q++, i += 3) {
                offset[quali[q]] = (s[i] & 0xFF) | (s[i + 1] & 0xFF) << 8 | (s[i + 2] & 0xFF) << 16;
            }
            int[] lunghezze = {14, 6, 32, 0, 16};
            for (int q = 0; q < 5; q++) {
                if (offset[q] != NESSUNA && offset[q] + lunghezze[q] > DIMENSIONE_FILE) {
                    throw new Rifiuto(0x919E);
                }
            }
            if (offset[4] != NESSUNA && offset[3] > offset[4]) {
                throw new Rifiuto(0x919E);
            }
            for (int p = 0; p < 5; p++) {
                for (int q = p + 1; q < 5; q++) {
                    if (offset[p] != NESSUNA && offset[q] != NESSUNA && p != 3 && q != 3
                            && offset[p] < offset[q] + lunghezze[q]
                            && offset[q] < offset[p] + lunghezze[p]) {
                        throw new Rifiuto(0x919E);
                    }
                }
            }
        } else if (s.length != 3) {
            throw new Rifiuto(0x917E);
        }
        opzioniFile = opzioni;
        diritti = nuoviDiritti;
        opzioniSdm = sdm;
        dirittiSdm = sdmDiritti;
        offsetUid = offset[0];
        offsetContatore = offset[1];
        offsetPicc = offset[2];
        offsetIngressoMac = offset[3];
        offsetMac = offset[4];
    }

    /** I nibble bassi (a partire dal fondo) sono chiavi 0..4, E (libero) o F (mai). */
    private static boolean chiaviValide(int nibble, int quanti) {
        for (int i = 0; i < quanti; i++) {
            int k = nibble >> (4 * i) & 0xF;
            if (k >= NUMERO_CHIAVI && k < 0xE) {
                return false;
            }
        }
        return true;
    }

    private byte[] cambiaChiave(byte[] dati) throws Rifiuto {
        if (chiaveSessione == NESSUNA) {
            throw new Rifiuto(0x91AE);
        }
        if (dati.length < 1) {
            throw new Rifiuto(0x917E);
        }
        int numero = dati[0] & 0xFF;
        if (numero >= NUMERO_CHIAVI) {
            throw new Rifiuto(0x9140);
        }
        if (chiaveSessione != 0) {
            throw new Rifiuto(0x919D);   // le chiavi le cambia solo la chiave 0
        }
        byte[] chiaro = apri(0xC4, new byte[] {dati[0]}, Arrays.copyOfRange(dati, 1, dati.length));
        if (numero == chiaveSessione) {
            if (chiaro.length != 17) {
                throw new Rifiuto(0x917E);
            }
            chiavi[numero] = Arrays.copyOf(chiaro, 16);
            versioni[numero] = chiaro[16] & 0xFF;
            fineSessione();   // la chiave della sessione e' cambiata: niente firma
            return sw(0x9100);
        }
        if (chiaro.length != 21) {
            throw new Rifiuto(0x917E);
        }
        byte[] nuova = new byte[16];
        for (int i = 0; i < 16; i++) {
            nuova[i] = (byte) (chiaro[i] ^ chiavi[numero][i]);
        }
        if (!Arrays.equals(crc32nk(nuova), Arrays.copyOfRange(chiaro, 17, 21))) {
            throw new Rifiuto(0x911E);
        }
        chiavi[numero] = nuova;
        versioni[numero] = chiaro[16] & 0xFF;
        return rispostaFirmata();
    }

    /** CommMode.Full in entrata: controlla la firma, decifra, toglie il riempimento. */
    private byte[] apri(int ins, byte[] intestazione, byte[] corpo) throws Rifiuto {
        if (corpo.length < 8 || (corpo.length - 8) % 16 != 0) {
            throw new Rifiuto(0x917E);
        }
        byte[] cifrato = Arrays.copyOf(corpo, corpo.length - 8);
        byte[] firma = dispari(cmac(kMac, unisci(new byte[] {(byte) ins}, contatore2(), ti,
                intestazione, cifrato)));
        if (!Arrays.equals(firma, Arrays.copyOfRange(corpo, corpo.length - 8, corpo.length))) {
            throw new Rifiuto(0x911E);
        }
        if (cifrato.length == 0) {
            return cifrato;
        }
        byte[] iv = aesCbc(Cipher.ENCRYPT_MODE, kEnc, new byte[16],
                unisci(new byte[] {(byte) 0xA5, 0x5A}, ti, contatore2(), new byte[8]));
        byte[] chiaro = aesCbc(Cipher.DECRYPT_MODE, kEnc, iv, cifrato);
        int fine = chiaro.length - 1;
        while (fine > chiaro.length - 16 && chiaro[fine] == 0) {
            fine--;
        }
        if (chiaro[fine] != (byte) 0x80) {
            throw new Rifiuto(0x911E);
        }
        return Arrays.copyOf(chiaro, fine);
    }

    /** 91 00 con la firma della risposta (senza dati), col contatore dei comandi avanzato. */
    private byte[] rispostaFirmata() {
        contatoreComandi++;
        byte[] firma = cmac(kMac, unisci(new byte[] {0x00}, contatore2(), ti));
        return unisci(dispari(firma), sw(0x9100));
    }

    private byte[] contatore2() {
        return new byte[] {(byte) contatoreComandi, (byte) (contatoreComandi >>> 8)};
    }

    // ---- crittografia e byte

    private static boolean libero(int chiave) {
        return chiave == 0xE;
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >>> 8), (byte) sw};
    }

    private static byte[] unisci(byte[]... pezzi) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : pezzi) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] aSinistra(byte[] x) {
        byte[] r = Arrays.copyOfRange(x, 1, x.length + 1);
        r[x.length - 1] = x[0];
        return r;
    }

    private static byte[] dispari(byte[] mac) {
        byte[] r = new byte[mac.length / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = mac[2 * i + 1];
        }
        return r;
    }

    private static byte[] aesCbc(int modo, byte[] chiave, byte[] iv, byte[] dati) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(modo, new SecretKeySpec(chiave, "AES"), new IvParameterSpec(iv));
            return c.doFinal(dati);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-CMAC (NIST SP 800-38B) come CBC-MAC con l'ultimo blocco mascherato dalla sottochiave. */
    private static byte[] cmac(byte[] chiave, byte[] messaggio) {
        byte[] k1 = perX(aesCbc(Cipher.ENCRYPT_MODE, chiave, new byte[16], new byte[16]));
        boolean intero = messaggio.length > 0 && messaggio.length % 16 == 0;
        byte[] sottochiave = intero ? k1 : perX(k1);
        int blocchi = Math.max(1, (messaggio.length + 15) / 16);
        byte[] m = Arrays.copyOf(messaggio, blocchi * 16);
        if (!intero) {
            m[messaggio.length] = (byte) 0x80;
        }
        for (int i = 0; i < 16; i++) {
            m[m.length - 16 + i] ^= sottochiave[i];
        }
        byte[] c = aesCbc(Cipher.ENCRYPT_MODE, chiave, new byte[16], m);
        return Arrays.copyOfRange(c, c.length - 16, c.length);
    }

    /** Moltiplicazione per x in GF(2^128). */
    private static byte[] perX(byte[] l) {
        byte[] r = new byte[16];
        int riporto = 0;
        for (int i = 15; i >= 0; i--) {
            r[i] = (byte) ((l[i] << 1) | riporto);
            riporto = (l[i] >> 7) & 1;
        }
        if (riporto != 0) {
            r[15] ^= (byte) 0x87;
        }
        return r;
    }

    /** CRC32 (IEEE 802.3) senza il complemento finale, LSB per primo. */
    private static byte[] crc32nk(byte[] dati) {
        int crc = 0xFFFFFFFF;
        for (byte b : dati) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        return new byte[] {(byte) crc, (byte) (crc >>> 8), (byte) (crc >>> 16), (byte) (crc >>> 24)};
    }
}
