package it.lanlelia.crm.nfc;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File NDEF con un solo record URI e posizione di picc/cmac dentro:
 * è lì che il tag scrive il cifrato e la firma quando il SUN è acceso.
 */
public final class Ndef {

	private Ndef() {
	}

	private static final byte[] CODICI = {0x02, 0x00, 0x04, 0x03};
	private static final String[] PREFISSI = {"https://www.", "", "https://", "http://"};
	private static final String[] PER_CODICE = {"", "http://www.", "https://www.", "http://", "https://"};

	/**
	 * Il modello del link al tag: picc di 32 zeri e cmac di 16, i punti in cui
	 * il tag scrive il cifrato e la firma.
	 */
	private static final Pattern MODELLO =
			Pattern.compile("https?://[^/?#\\s]+/timbra(/tag)?\\?picc=0{32}&cmac=0{16}");

	public static boolean modelloValido(String url) {
		return url != null && MODELLO.matcher(url).matches();
	}

	private static final Pattern CODICI_SUN =
			Pattern.compile("[?&]picc=([0-9A-Fa-f]{32})&cmac=([0-9A-Fa-f]{16})");

	public static byte[] file(String url) {
		byte codicePrefisso = 0;
		for (int i = 0; i < PREFISSI.length; i++) {
			if (url.startsWith(PREFISSI[i])) {
				codicePrefisso = CODICI[i];
				url = url.substring(PREFISSI[i].length());
				break;
			}
		}
		byte[] urlByte = url.getBytes(StandardCharsets.US_ASCII);
		int lungPayload = 1 + urlByte.length;
		if (lungPayload > 0xFF) {
			throw new IllegalArgumentException("Indirizzo troppo lungo per il tag.");
		}
		byte[] payload = Ev2.unisci(
				new byte[] {(byte) 0xD1, 0x01, (byte) lungPayload, 0x55, codicePrefisso}, urlByte);
		// la lunghezza del messaggio NDEF e' su due byte
		return Ev2.unisci(new byte[] {(byte) (payload.length >>> 8), (byte) payload.length}, payload);
	}

	/**
	 * Offset (nel file) dei valori picc e cmac nell'URL, prendendo il testo di
	 * tutto il file, non solo del payload: come fa il tag, che conta nel suo file.
	 */
	public static int[] offset(byte[] file) {
		String testo = new String(file, StandardCharsets.ISO_8859_1);
		int picc = testo.indexOf("picc=") + "picc=".length();
		int cmac = testo.indexOf("&cmac=") + "&cmac=".length();
		return new int[] {picc, cmac};
	}

	/** Se il file NDEF contiene un record URI, ne restituisce l'indirizzo, altrimenti null. */
	public static String url(byte[] file) {
		if (file == null || file.length < 7) {
			return null;
		}
		int lunghezzaFile = (file[0] & 0xFF) << 8 | (file[1] & 0xFF);
		if ((file[2] & 0xFF) != 0xD1 || file[3] != 0x01 || file[5] != 0x55
				|| lunghezzaFile + 2 > file.length) {
			return null;
		}
		int lunghezza = file[4] & 0xFF;
		int codice = file[6] & 0xFF;
		if (codice >= PER_CODICE.length || lunghezza + 6 > file.length) {
			return null;
		}
		return PER_CODICE[codice]
				+ new String(file, 7, lunghezza - 1, StandardCharsets.US_ASCII);
	}

	/** I due codici SUN dal link di un tag, altrimenti null. */
	public static String[] codiciSun(String url) {
		if (url == null) {
			return null;
		}
		Matcher m = CODICI_SUN.matcher(url);
		if (!m.find() || m.group(1).matches("0+")) {
			return null;
		}
		return new String[] {m.group(1), m.group(2)};
	}
}
