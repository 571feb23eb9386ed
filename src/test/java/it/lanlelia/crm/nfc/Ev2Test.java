/*
 * Checks the Ev2 helpers against fixed known byte strings. The first test walks the three-step
 * authentication with key 0 and checks the session identifier and both session keys it yields. It
 * then builds one encrypted command and checks its reply. The second test decrypts a PICC string,
 * re-encrypts it to the same bytes, and checks the SUN CMAC for that uid and counter.
 */
package it.lanlelia.crm.nfc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Le risposte note di NXP AN12196, con tutte le chiavi a zero. */
public class Ev2Test {

	private static final byte[] ZERO = new byte[16];

	@Test
	public void autenticazioneECambioImpostazioni() throws Exception {
		// The 16 bytes are passed in explicitly so that the message built by secondo is identical
		// on every run and can be compared with a fixed string.
		Ev2.Autenticazione a = new Ev2.Autenticazione(ZERO, Ev2.daHex("13C5DB8A5930439FC3DEF9A4C675360F"));
		assertEquals("9071000002000000", Ev2.hex(Ev2.Autenticazione.primo(0)));
		assertEquals("90AF000020"
				+ "35C3E05A752E0144BAC0DE51C1F22C56B34408A23D8AEA266CAB947EA8E0118D00",
				Ev2.hex(a.secondo(Ev2.daHex("A04C124213C186F22399D33AC2A30215 91AF"))));
		Ev2.Sessione s = a.terzo(Ev2.daHex(
				"3FA64DB5446D1F34CD6EA311167F5E4985B89690C04A05F17FA7AB2F08120663 9100"));
		assertEquals("9D00C4DF", Ev2.hex(s.ti));
		assertEquals("1309C877509E5A215007FF0ED19CA564", Ev2.hex(s.kEnc));
		assertEquals("4C6626F5E72EA694202139295C7A7FC7", Ev2.hex(s.kMac));

		// The expected command below was computed at counter 1, so the counter is set before
		// comando.
		s.contatore = 1;
		assertEquals("905F0000190261B6D97903566E84C3AE5274467E89EAD799B7C1A0EF7A0400",
				Ev2.hex(s.comando(0x5F, new byte[] {0x02},
						Ev2.daHex("4000E0C1F121200000430000430000"), true)));
		assertEquals(0, s.risposta(Ev2.daHex("57BFF87B1241E93D9100"), true).length);
	}

	@Test
	public void sun() throws Exception {
		byte[] uid = Ev2.daHex("04DE5F1EACC040");
		// decifraPicc returns the uid as a hex string at index 0 and the counter as a boxed
		// Integer at index 1.
		Object[] picc = Ev2.decifraPicc(ZERO, "EF963FF7828658A599F3041510671E88");
		assertEquals("04DE5F1EACC040", picc[0]);
		assertEquals(61, picc[1]);
		assertEquals("EF963FF7828658A599F3041510671E88",
				Ev2.hex(Ev2.piccCifrato(ZERO, uid, 61, Ev2.daHex("DA5CF60941"))));
		assertEquals("94EED9EE65337086", Ev2.cmacSun(ZERO, uid, 61));
	}
}
