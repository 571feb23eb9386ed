/*
 * Drives the tag over a Canale. It selects the NDEF application and file, authenticates with a
 * key, and then sends MAC-protected commands that change file settings or keys, along with plain
 * NDEF reads and writes. All calls share one Ev2.Sessione and the number of the key that opened
 * it. selezionaApplicazione clears both and autentica replaces both, while a failed secure reply
 * drops the session, so a new autentica is needed.
 */
package it.lanlelia.crm.nfc;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Comandi dell'NTAG 424 DNA sopra un canale già aperto.
 */
public final class Ntag424 {

	private static final byte[] APPLICAZIONE_NDEF =
			Ev2.daHex("D2760000850101");
	static final int FILE_NDEF = 0x02;

	/**
	 * Canale verso il tag: manda un APDU e ne restituisce la risposta.
	 */
	public interface Canale {
		byte[] scambia(byte[] apdu) throws IOException;
	}

	private final Canale canale;
	private final SecureRandom casuale;
	private Ev2.Sessione sessione;
	/**
	 * -1 means no key is authenticated.
	 */
	private int chiaveDellaSessione = -1;

	public Ntag424(Canale canale, SecureRandom casuale) {
		this.canale = canale;
		this.casuale = casuale;
	}

	/**
	 * Plain commands must end in 9000; the status bytes are stripped from the returned data.
	 */
	private byte[] iso(byte[] apdu) throws IOException, Ev2.ErroreTag {
		byte[] r = canale.scambia(apdu);
		if (Ev2.sw(r) != 0x9000) {
			throw Ev2.errore(Ev2.sw(r));
		}
		return Arrays.copyOf(r, r.length - 2);
	}

	public void selezionaApplicazione() throws IOException, Ev2.ErroreTag {
		// Cleared before selecting, so no session survives a new selection, even one that fails.
		sessione = null;
		chiaveDellaSessione = -1;
		iso(Ev2.unisci(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x07},
				APPLICAZIONE_NDEF, new byte[] {0x00}));
	}

	public void selezionaFileNdef() throws IOException, Ev2.ErroreTag {
		iso(new byte[] {0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, (byte) 0xE1, 0x04});
	}

	public void autentica(int numeroChiave, byte[] chiave) throws IOException, Ev2.ErroreTag {
		byte[] rndA = new byte[16];
		// Each attempt uses a fresh random RndA; the session and key number are replaced only if
		// both steps succeed.
		casuale.nextBytes(rndA);
		Ev2.Autenticazione catena = new Ev2.Autenticazione(chiave, rndA);
		byte[] secondo = catena.secondo(canale.scambia(Ev2.Autenticazione.primo(numeroChiave)));
		sessione = catena.terzo(canale.scambia(secondo));
		chiaveDellaSessione = numeroChiave;
	}

	private Ev2.Sessione sessione() throws Ev2.ErroreTag {
		if (sessione == null) {
			// Secure commands call this first, so with no session they fail before sending
			// anything.
			throw new Ev2.ErroreTag(0, "Serve l'autenticazione con la chiave 0.");
		}
		return sessione;
	}

	public void impostaFile(byte[] file) throws IOException, Ev2.ErroreTag {
		Ev2.Sessione s = sessione();
		try {
			// Command 0x5F sends the file number as a plain header and the settings encrypted; the
			// reply's MAC is checked.
			s.risposta(canale.scambia(s.comando(0x5F, new byte[] {FILE_NDEF}, file, true)), true);
		} catch (Ev2.ErroreTag e) {
			// Any tag error drops the session.
			sessione = null;
			throw e;
		}
	}

	/**
	 * Se la chiave è quella della sessione si manda solo la nuova; altrimenti
	 * la nuova XOR l'attuale e il CRC32 della nuova.
	 */
	public void cambiaChiave(int numero, byte[] attuale, byte[] nuova, int versione)
			throws IOException, Ev2.ErroreTag {
		Ev2.Sessione s = sessione();
		boolean stessa = numero == chiaveDellaSessione;
		byte[] dati = Ev2.datiCambioChiave(stessa, attuale, nuova, versione);
		// comando advances the counter before the exchange in both branches.
		byte[] r = canale.scambia(s.comando(0xC4, new byte[] {(byte) numero}, dati, true));
		if (stessa) {
			// cambiando la chiave della sessione la sessione si chiude e la
			// risposta non è firmata
			sessione = null;
			if (Ev2.sw(r) != 0x9100) {
				throw Ev2.errore(Ev2.sw(r));
			}
		} else {
			try {
				s.risposta(r, true);
			} catch (Ev2.ErroreTag e) {
				sessione = null;
				throw e;
			}
		}
	}

	public void scriviNdef(byte[] ndef) throws IOException, Ev2.ErroreTag {
		// Writes the whole buffer from offset 0 in one command; Lc is one byte, so ndef must fit
		// in 255 bytes.
		iso(Ev2.unisci(new byte[] {0x00, (byte) 0xD6, 0x00, 0x00, (byte) ndef.length}, ndef));
	}

	public byte[] leggiNdef(int lunghezza) throws IOException, Ev2.ErroreTag {
		// Reads lunghezza bytes from offset 0 and returns them without the status.
		return iso(new byte[] {0x00, (byte) 0xB0, 0x00, 0x00, (byte) lunghezza});
	}
}
