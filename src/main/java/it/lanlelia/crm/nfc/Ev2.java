/*
 * Implements the tag's secure messaging in AES-128 on plain byte arrays: single-block and CBC
 * ciphering, CMAC with its eight-byte truncation, and helpers for padding, CRC, little-endian
 * counters and hex. Autenticazione runs the three-pass handshake and, once the tag proves it holds
 * the same key, yields a Sessione. A Sessione holds the transaction identifier, the two derived
 * session keys and a command counter. It wraps each outgoing command with an encrypted payload and
 * MAC and checks the MAC of each reply, so comando and risposta must alternate. The static SUN
 * helpers rebuild or check the encrypted data and signature that a tag puts in its link.
 */
package it.lanlelia.crm.nfc;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * EV2 dell'NTAG 424 DNA: autenticazione, secure channel e SUN, tutto in AES-128.
 */
public final class Ev2 {

	private Ev2() {
	}

	/**
	 * Key size in bytes for every AES operation here.
	 */
	public static final int LUNGHEZZA_CHIAVE = 16;
	/**
	 * Value the first plaintext byte of a SUN block must hold: piccCifrato writes it, and
	 * decifraPicc rejects any block without it.
	 */
	static final int PICC_TAG = 199;

	/**
	 * Errore del tag, con la parola di stato grezza.
	 */
	public static final class ErroreTag extends Exception {
		/** Parola di stato a 16 bit, es. 0x91AE = chiave sbagliata. */
		public final int sw;

		/**
		 * Local checks pass 0 or a chosen status word rather than one read from the tag.
		 */
		ErroreTag(int sw, String messaggio) {
			super(messaggio);
			this.sw = sw;
		}
	}

	/**
	 * Any unlisted status word gets a generic cause; the message shows the word as four hex
	 * digits, e.g. 0x917E prints 917E.
	 */
	static ErroreTag errore(int sw) {
		String causa;
		switch (sw) {
			case 0x6982: causa = "accesso non permesso"; break;
			case 0x6A82:
			case 0x91F0: causa = "file non trovato: non sembra un NTAG 424 DNA"; break;
			case 0x911E: causa = "dati non integri (chiave attuale sbagliata?)"; break;
			case 0x9140: causa = "chiave inesistente"; break;
			case 0x917E: causa = "lunghezza del comando sbagliata"; break;
			case 0x919D: causa = "operazione non permessa con questa chiave"; break;
			case 0x91AE: causa = "chiave sbagliata"; break;
			default: causa = "risposta inattesa";
		}
		return new ErroreTag(sw, String.format("Il tag ha risposto %04X: %s.", sw, causa));
	}

	/**
	 * Encrypts exactly one 16-byte block without chaining; any provider failure is rethrown
	 * unchecked.
	 */
	static byte[] aesBlocco(byte[] chiave, byte[] blocco) {
		try {
			Cipher cifra = Cipher.getInstance("AES/ECB/NoPadding");
			cifra.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(chiave, "AES"));
			return cifra.doFinal(blocco);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * There is no padding, so dati must be a multiple of 16 bytes; callers pad with riempi or pass
	 * already aligned blocks.
	 */
	static byte[] cbc(boolean cifra, byte[] chiave, byte[] iv, byte[] dati) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
			c.init(cifra ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(chiave, "AES"), new IvParameterSpec(iv));
			return c.doFinal(dati);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** AES-CMAC (RFC 4493): la firma usata da EV2 e dal SUN del file. */
	public static byte[] cmac(byte[] chiave, byte[] messaggio) {
		// The subkeys come from encrypting a zero block, then doubling once for k1 and twice for
		// k2.
		byte[] k1 = raddoppia(aesBlocco(chiave, new byte[16]));
		byte[] k2 = raddoppia(k1);
		// An empty message still counts as one block: 0 bytes give 1 block, 20 bytes give 2, 32
		// bytes give 2.
		int blocchi = Math.max(1, (messaggio.length + 15) / 16);
		// Only a non-empty multiple of 16 has a full last block, masked with k1. Otherwise the
		// tail is padded with 0x80 and zeros and masked with k2; e.g. for 20 bytes, inizio is 16,
		// resto is 4 and ultimo[4] is 0x80.
		boolean completo = messaggio.length > 0 && messaggio.length % 16 == 0;

		byte[] ultimo = new byte[16];
		int inizio = (blocchi - 1) * 16;
		if (completo) {
			for (int i = 0; i < 16; i++) {
				ultimo[i] = (byte) (messaggio[inizio + i] ^ k1[i]);
			}
		} else {
			int resto = messaggio.length - inizio;
			System.arraycopy(messaggio, inizio, ultimo, 0, resto);
			ultimo[resto] = (byte) 0x80;
			for (int i = 0; i < 16; i++) {
				ultimo[i] ^= k2[i];
			}
		}

		// Chains every block except the last through the cipher from a zero state, then mixes in
		// the masked last block before the final encryption.
		byte[] x = new byte[16];
		for (int b = 0; b < blocchi - 1; b++) {
			for (int i = 0; i < 16; i++) {
				x[i] ^= messaggio[b * 16 + i];
			}
			x = aesBlocco(chiave, x);
		}
		for (int i = 0; i < 16; i++) {
			x[i] ^= ultimo[i];
		}
		return aesBlocco(chiave, x);
	}

	/** Raddoppio in campo (polinomio 0x87). */
	private static byte[] raddoppia(byte[] h) {
		// Shifts the 128-bit value left by one bit, carrying each byte's low bit in from the top
		// bit of the next byte.
		byte[] r = new byte[16];
		for (int i = 0; i < 16; i++) {
			r[i] = (byte) ((h[i] << 1) | (i < 15 ? (h[i + 1] & 0xFF) >>> 7 : 0));
		}
		// If the bit shifted out was set, reduces by xoring 0x87 into the last byte.
		if ((h[0] & 0x80) != 0) {
			r[15] ^= (byte) 0x87;
		}
		return r;
	}

	/** Tronca a otto byte prendendo quelli con indice dispari. */
	static byte[] tronca(byte[] cmac) {
		// Takes bytes 1, 3, 5 … 15 of the 16-byte MAC, so the result is always 8 bytes.
		byte[] r = new byte[8];
		for (int i = 0; i < 8; i++) {
			r[i] = cmac[2 * i + 1];
		}
		return r;
	}

	/**
	 * Rotates left by one byte, so {a,b,c} becomes {b,c,a}; the handshake applies it to RndA and
	 * RndB.
	 */
	static byte[] ruota(byte[] x) {
		byte[] r = new byte[x.length];
		System.arraycopy(x, 1, r, 0, x.length - 1);
		r[x.length - 1] = x[0];
		return r;
	}

	/** CRC32 come lo legge il tag, LSB per primo: il complemento, non il CRC. */
	public static byte[] crc32nk(byte[] dati) {
		CRC32 crc = new CRC32();
		crc.update(dati);
		// Complements the library CRC32 and emits it least significant byte first, e.g. 0x11223344
		// becomes 44 33 22 11.
		long l = (~crc.getValue()) & 0xFFFFFFFFL;
		return new byte[] {(byte) l, (byte) (l >>> 8), (byte) (l >>> 16), (byte) (l >>> 24)};
	}

	/**
	 * The result length follows a, so b must be at least as long.
	 */
	static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	/**
	 * Concatenates the pieces in order; a null piece fails.
	 */
	static byte[] unisci(byte[]... pezzi) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : pezzi) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	/** Primo bit a uno e poi zeri fino al bordo del blocco. */
	static byte[] riempi(byte[] dati) {
		// Always adds at least one byte, so already aligned data grows by a whole block: 5 bytes
		// become 16, and 16 bytes become 32.
		byte[] r = Arrays.copyOf(dati, ((dati.length / 16) + 1) * 16);
		r[dati.length] = (byte) 0x80;
		return r;
	}

	static byte[] togliRiempimento(byte[] dati) throws ErroreTag {
		// Walks back over trailing zeros and cuts at the 0x80 marker; all zeros, or a different
		// last non-zero byte, counts as unreadable padding.
		int i = dati.length - 1;
		while (i >= 0 && dati[i] == 0) {
			i--;
		}
		if (i < 0 || dati[i] != (byte) 0x80) {
			throw new ErroreTag(0, "Risposta del tag illeggibile (riempimento).");
		}
		return Arrays.copyOf(dati, i);
	}

	/**
	 * Little-endian order: lsb2(0x0102) gives 02 01, and lsb3 likewise keeps the lowest three
	 * bytes.
	 */
	static byte[] lsb2(int n) {
		return new byte[] {(byte) n, (byte) (n >>> 8)};
	}

	static byte[] lsb3(int n) {
		return new byte[] {(byte) n, (byte) (n >>> 8), (byte) (n >>> 16)};
	}

	/** Parola di stato di una risposta ISO (0 se troppo corta). */
	static int sw(byte[] risposta) {
		// The status is the last two bytes read big-endian, so a reply ending 91 00 gives 0x9100.
		return risposta == null || risposta.length < 2 ? 0
				: (risposta[risposta.length - 2] & 0xFF) << 8
				| (risposta[risposta.length - 1] & 0xFF);
	}

	/** Da esadecimale a byte. */
	public static byte[] daHex(String in) {
		// Whitespace is ignored and null counts as empty; "0a 1B" gives {0x0A, 0x1B}, and an odd
		// digit count throws.
		String s = in == null ? "" : in.replaceAll("\\s+", "");
		if (s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) {
			throw new IllegalArgumentException("Non e' esadecimale.");
		}
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return r;
	}

	/**
	 * Writes two upper-case digits per byte with no separators, the inverse of daHex.
	 */
	public static String hex(byte[] dati) {
		StringBuilder sb = new StringBuilder();
		for (byte b : dati) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Le due chiavi di sessione: cifratura e firma.
	 */
	static byte[][] chiaviSessione(byte[] chiave, byte[] rndA, byte[] rndB) {
		// Both 32-byte vectors share the same 26-byte tail built from RndA and RndB, and they
		// differ only in the order of their first two bytes. Their CMACs under the authentication
		// key give the keys; the one from sv1 comes first and terzo passes it to Sessione as the
		// encryption key, with the one from sv2 as the MAC key.
		byte[] sv2 = unisci(
				new byte[] {0x5A, (byte) 0xA5, 0x00, 0x01, 0x00, (byte) 0x80},
				Arrays.copyOfRange(rndA, 0, 2),
				xor(Arrays.copyOfRange(rndA, 2, 8), Arrays.copyOfRange(rndB, 0, 6)),
				Arrays.copyOfRange(rndB, 6, 16),
				Arrays.copyOfRange(rndA, 8, 16));
		byte[] sv1 = unisci(
				new byte[] {(byte) 0xA5, 0x5A, 0x00, 0x01, 0x00, (byte) 0x80},
				Arrays.copyOfRange(rndA, 0, 2),
				xor(Arrays.copyOfRange(rndA, 2, 8), Arrays.copyOfRange(rndB, 0, 6)),
				Arrays.copyOfRange(rndB, 6, 16),
				Arrays.copyOfRange(rndA, 8, 16));
		return new byte[][] {cmac(chiave, sv1), cmac(chiave, sv2)};
	}

	/**
	 * Dati del comando di cambio chiave: se è la chiave della sessione basta la
	 * nuova, altrimenti la nuova XOR l'attuale e il CRC32 della nuova.
	 */
	static byte[] datiCambioChiave(boolean stessa, byte[] attuale, byte[] nuova, int versione) {
		// Changing the session's own key sends the new key plus a version byte, 17 bytes;
		// otherwise 16 + 1 + 4 = 21 bytes are sent. comando pads either length to 32 before
		// encrypting.
		if (stessa) {
			return unisci(nuova, new byte[] {(byte) versione});
		}
		return unisci(xor(nuova, attuale), new byte[] {(byte) versione}, crc32nk(nuova));
	}

	/** Cifra UID e contatore con la chiave SUN, IV a zero. */
	static byte[] piccCifrato(byte[] kSun, byte[] uid, int contatore, byte[] cifrato) {
		// The plaintext is the tag byte, the UID, a 3-byte counter and cifrato. With no padding
		// their total must be a multiple of 16, so with the 7-byte UID that decifraPicc reads, 5
		// bytes are left for cifrato.
		return cbc(true, kSun, new byte[16],
				unisci(new byte[] {(byte) PICC_TAG}, uid, lsb3(contatore), cifrato));
	}

	/** UID e contatore di un tag di cui si conosce la chiave SUN. */
	public static Object[] decifraPicc(byte[] kSun, String cifratoEsadecimale) throws ErroreTag {
		// Expects one 16-byte block (32 hex digits) and decrypts it with a zero IV. It returns the
		// UID as a hex String and the counter as an Integer.
		byte[] cifrato = daHex(cifratoEsadecimale);
		if (cifrato.length != 16) {
			throw new ErroreTag(0, "Dati del tag di lunghezza sbagliata.");
		}
		byte[] in = cbc(false, kSun, new byte[16], cifrato);
		if ((in[0] & 0xFF) != PICC_TAG) {
			throw new ErroreTag(0, "Il tag non si legge con la chiave 1: chiave sbagliata o SUN non acceso.");
		}
		// Bytes 1 to 7 hold the UID, and bytes 8 to 10 hold the counter little-endian, so 05 01 00
		// gives 261.
		return new Object[] {hex(Arrays.copyOfRange(in, 1, 8)),
				(in[8] & 0xFF) | ((in[9] & 0xFF) << 8) | ((in[10] & 0xFF) << 16)};
	}

	/** Il CMAC SUN atteso per un UID e un contatore. */
	public static String cmacSun(byte[] kSun, byte[] uid, int contatore) {
		// Runs two CMAC steps. The first derives a per-read key from a fixed prefix, the UID and
		// the counter; the second MACs an empty message with that key, and the truncated 8 bytes
		// are returned as 16 hex digits.
		return hex(tronca(cmac(cmac(kSun, unisci(new byte[] {0x3C, (byte) 0xC3, 0x00, 0x01, 0x00, (byte) 0x80}, uid, lsb3(contatore))), new byte[0])));
	}

	/**
	 * Autenticazione EV2 in tre passi con una chiave del tag.
	 */
	public static final class Autenticazione {
		/**
		 * Cloned, so later changes to the caller's arrays do not reach the handshake.
		 */
		private final byte[] chiave;
		private final byte[] rndA;
		/**
		 * secondo sets this and terzo needs it, so secondo must run first.
		 */
		private byte[] rndB;

		public Autenticazione(byte[] chiave, byte[] rndA) {
			this.chiave = chiave.clone();
			this.rndA = rndA.clone();
		}

		/**
		 * Lc is 2: the key number followed by a zero byte.
		 */
		public static byte[] primo(int numeroChiave) {
			return new byte[] {(byte) 0x90, 0x71, 0x00, 0x00, 0x02, (byte) numeroChiave, 0x00, 0x00};
		}

		public byte[] secondo(byte[] risposta) throws ErroreTag {
			// A valid reply is 16 encrypted bytes of RndB followed by status 91AF.
			if (sw(risposta) != 0x91AF || risposta.length != 18) {
				throw errore(sw(risposta));
			}
			// Decrypts RndB with a zero IV. The reply carries RndA plus the rotated RndB,
			// encrypted as 32 bytes, hence Lc 0x20.
			rndB = cbc(false, chiave, new byte[16], Arrays.copyOf(risposta, 16));
			byte[] corpo = cbc(true, chiave, new byte[16], unisci(rndA, ruota(rndB)));
			return unisci(new byte[] {(byte) 0x90, (byte) 0xAF, 0x00, 0x00, 0x20},
					corpo, new byte[] {0x00});
		}

		public Sessione terzo(byte[] risposta) throws ErroreTag {
			// The final reply is 32 encrypted bytes followed by status 9100.
			if (sw(risposta) != 0x9100 || risposta.length != 34) {
				throw errore(sw(risposta));
			}
			byte[] in = cbc(false, chiave, new byte[16], Arrays.copyOf(risposta, 32));
			// Bytes 4 to 19 must equal the rotated RndA, which shows the tag holds the same key;
			// bytes 0 to 3 become the transaction identifier.
			if (!Arrays.equals(Arrays.copyOfRange(in, 4, 20), ruota(rndA))) {
				throw new ErroreTag(0x91AE, "Il tag non ha confermato l'autenticazione.");
			}
			byte[][] k = chiaviSessione(chiave, rndA, rndB);
			return new Sessione(Arrays.copyOf(in, 4), k[0], k[1]);
		}
	}

	/** Secure channel dopo l'autenticazione: firma (CMAC) e cifratura (CBC). */
	public static final class Sessione {
		/**
		 * The 4-byte transaction identifier, part of every IV and MAC.
		 */
		final byte[] ti;
		final byte[] kEnc;
		final byte[] kMac;
		/**
		 * Counts the commands sent. comando increments it, and risposta verifies with the
		 * incremented value.
		 */
		int contatore = 0;

		Sessione(byte[] ti, byte[] kEnc, byte[] kMac) {
			this.ti = ti;
			this.kEnc = kEnc;
			this.kMac = kMac;
		}

		/**
		 * The IV is one block (2 label bytes, TI, counter and 8 zeros) encrypted with kEnc;
		 * commands and replies use the label bytes in opposite order.
		 */
		private byte[] iv(int d1, int d2) {
			return aesBlocco(kEnc,
					unisci(new byte[] {(byte) d1, (byte) d2}, ti, lsb2(contatore), new byte[8]));
		}

		/** 90 comando 00 00 lunghezza dati 00, firmato e col contatore che avanza. */
		public byte[] comando(int comando, byte[] intestazione, byte[] dati, boolean cifra) {
			// Empty data is sent as it is, with no padding or encryption.
			byte[] cifrato = dati;
			if (cifra && dati.length > 0) {
				cifrato = cbc(true, kEnc, iv(0xA5, 0x5A), riempi(dati));
			}
			// The MAC covers the command byte, the counter before its increment, TI, the header
			// and the ciphertext; only its truncated 8 bytes are sent.
			byte[] firma = cmac(kMac, unisci(new byte[] {(byte) comando}, lsb2(contatore),
					ti, intestazione, cifrato));
			byte[] corpo = unisci(intestazione, cifrato, tronca(firma));
			// Incremented before the reply is checked, so risposta must follow this exchange
			// before another comando.
			contatore++;
			return unisci(
					new byte[] {(byte) 0x90, (byte) comando, 0x00, 0x00, (byte) corpo.length},
					corpo, new byte[] {0x00});
		}

		/**
		 * Splits the reply into data, an 8-byte MAC and a 2-byte status. The data's MAC starts
		 * with 0x00 and uses the current counter; if a payload was expected encrypted, it is then
		 * decrypted and unpadded.
		 */
		public byte[] risposta(byte[] risposta, boolean attesoCifrato) throws ErroreTag {
			if (sw(risposta) != 0x9100) {
				throw errore(sw(risposta));
			}
			// 8 MAC bytes plus 2 status bytes is the minimum length.
			if (risposta.length < 10) {
				throw new ErroreTag(0x9100, "Risposta del tag senza firma.");
			}
			byte[] cifrato = Arrays.copyOf(risposta, risposta.length - 10);
			byte[] firma = cmac(kMac, unisci(new byte[] {0x00}, lsb2(contatore), ti, cifrato));
			if (!Arrays.equals(tronca(firma), Arrays.copyOfRange(risposta, risposta.length - 10,
					risposta.length - 2))) {
				throw new ErroreTag(0x9100, "Firma della risposta del tag sbagliata.");
			}
			// Plain or empty data is returned as received once the MAC matches.
			if (!attesoCifrato || cifrato.length == 0) {
				return cifrato;
			}
			return togliRiempimento(cbc(false, kEnc, iv(0x5A, 0xA5), cifrato));
		}
	}
}
