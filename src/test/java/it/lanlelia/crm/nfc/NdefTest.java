/*
 * Checks three things about Ndef: a file built from a URL gives the same URL back, the picc and
 * cmac codes can be taken from it, and offset reports where in the file those codes sit.
 */
package it.lanlelia.crm.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NdefTest {

	private static final String PICC = "0A1B2C3D4E5F60718293A4B5C6D7E8F9";
	private static final String CMAC = "94eed9ee65337086";

	@Test
	public void fileUrlCodici() {
		String url = "https://127.0.0.1:8443/timbra/tag?picc=" + PICC + "&cmac=" + CMAC;
		byte[] file = Ndef.file(url);
		assertEquals(url, Ndef.url(file));
		assertArrayEquals(new String[] {PICC, CMAC}, Ndef.codiciSun(Ndef.url(file)));
		// offset gives where the 32 picc characters and the 16 cmac characters start inside the
		// file, checked by reading them back as ASCII.
		int[] offset = Ndef.offset(file);
		assertEquals(PICC, new String(file, offset[0], 32, StandardCharsets.US_ASCII));
		assertEquals(CMAC, new String(file, offset[1], 16, StandardCharsets.US_ASCII));

		assertEquals(0x02, Ndef.file("https://www.esempio.it/timbra")[6]);
		assertEquals("https://www.esempio.it/timbra", Ndef.url(Ndef.file("https://www.esempio.it/timbra")));
		// A URL whose codes are still the zero placeholders gives null, not two codes.
		assertNull(Ndef.codiciSun(Ndef.url(Ndef.file(
				"https://127.0.0.1/timbra/tag?picc=" + "0".repeat(32) + "&cmac=" + "0".repeat(16)))));
	}
}
