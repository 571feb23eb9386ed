/*
 * Programs a simulated tag from its factory keys to new ones through Ntag424 and Programmatore,
 * then checks that the factory key no longer authenticates.
 */
package it.lanlelia.crm.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.lanlelia.crm.stubs.Ntag424Finto;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Test;

/** Dalla scatola alle chiavi del gestionale, su un NTAG 424 DNA simulato. */
public class ProgrammatoreTest {

	private static final String MODELLO = "https://127.0.0.1:8443/timbra/tag?picc="
			+ "0".repeat(32) + "&cmac=" + "0".repeat(16);

	/**
	 * Builds three 16-byte keys, each filled with a single value: base 1 gives keys of all 1s, all
	 * 2s and all 3s, so the three keys differ.
	 */
	private static Programmatore.Chiavi chiavi(int base) {
		byte[][] k = new byte[3][16];
		for (int i = 0; i < 3; i++) {
			Arrays.fill(k[i], (byte) (base + i));
		}
		return new Programmatore.Chiavi(k[0], k[1], k[2]);
	}

	@Test
	public void programmaEPoiRifiutaLeChiaviDiFabbrica() throws Exception {
		Ntag424Finto tag = new Ntag424Finto(Ev2.daHex("04DE5F1EACC040"));
		// Ntag424 sends each command through the fake's scambia, so both calls to programma below
		// act on the same tag state.
		Ntag424 t = new Ntag424(tag::scambia, new SecureRandom());

		Programmatore.Esito e = Programmatore.programma(t, tag.uid(), MODELLO,
				Programmatore.Chiavi.fabbrica(), chiavi(1));
		assertTrue(e.verificato);
		assertTrue(e.chiaviCambiate);
		assertEquals("04DE5F1EACC040", e.uid);
		assertEquals(1, e.contatore);

		try {
			Programmatore.programma(t, tag.uid(), MODELLO, Programmatore.Chiavi.fabbrica(), chiavi(7));
			fail("la chiave 0 di fabbrica non dovrebbe piu' aprire il tag");
		} catch (Ev2.ErroreTag rifiuto) {
			assertEquals(0x91AE, rifiuto.sw);
		}
	}
}
