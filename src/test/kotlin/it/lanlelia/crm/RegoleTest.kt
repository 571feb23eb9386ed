/*
 * Unit tests, without Android, of the signed-write retry in scritturaFirmata, of the QR and
 * typed-code checks in Collegamenti, and of which avvisi Notifiche shows, withdraws or lets a tap
 * open. Each test compares an exact result or, for refused input, a piece of the DatoNonValido
 * message.
 */
package it.lanlelia.crm

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class RegoleTest {

    /** Runs scritturaFirmata; the n-th send fails with errori[n] as ErroreApi codice. */
    private fun firmata(sfida: String?, vararg errori: String): Pair<Result<String>, List<String>> {
        // Each step of the fake client is appended here, so tests check both which calls happened
        // and their order.
        val log = mutableListOf<String>()
        var nuove = 0
        val firmatore = object : Firmatore { override suspend fun firma(messaggio: String) = "F($messaggio)" }
        // runCatching turns a thrown ErroreApi into a failed Result, so a test can read its
        // codice.
        val esito = runCatching {
            runBlocking {
                scritturaFirmata(firmatore, sfida, { log += "chiedi"; "n${++nuove}" }, { "m:$it" }) { s, f ->
                    log += "invia $s $f"
                    // This send's index in the log: with errori = (firma), the first send throws
                    // firma, and the second finds nothing and returns ok.
                    errori.getOrNull(log.count { it.startsWith("invia") } - 1)?.let { throw ErroreApi(400, it, it) }
                    "ok"
                }
            }
        }
        return esito to log
    }

    @Test
    fun firmaSbagliataRiprovaUnaVoltaConSfidaNuova() {
        val (esito, log) = firmata("s0", "firma")
        assertEquals("ok", esito.getOrThrow())
        // Trace: s0 is signed and sent, refused with firma, a new challenge n1 is requested, and
        // the retry goes through.
        assertEquals(listOf("invia s0 F(m:s0)", "chiedi", "invia n1 F(m:n1)"), log)
    }

    @Test
    fun altroErroreNonRiprova() {
        val (esito, log) = firmata("s0", "rifiutata")
        assertEquals("rifiutata", (esito.exceptionOrNull() as ErroreApi).codice)
        assertEquals(listOf("invia s0 F(m:s0)"), log)
    }

    @Test
    fun secondaFirmaSbagliataArrivaAlChiamante() {
        val (esito, log) = firmata("s0", "firma", "firma")
        assertEquals("firma", (esito.exceptionOrNull() as ErroreApi).codice)
        // Only one retry: a second firma error reaches the caller after exactly two sends.
        assertEquals(2, log.count { it.startsWith("invia") })
    }

    @Test
    fun senzaSfidaLaChiedePrima() {
        val (esito, log) = firmata(null)
        assertEquals("ok", esito.getOrThrow())
        assertEquals(listOf("chiedi", "invia n1 F(m:n1)"), log)
    }

    /**
     * fail throws an AssertionError, not a DatoNonValido, so accepted input fails the test; the
     * returned string only satisfies the type.
     */
    private fun rifiuto(f: () -> Unit): String =
        try { f(); fail("accettato"); "" } catch (e: DatoNonValido) { e.message!! }

    private val qr = "https://crm.azienda.it/app#collega=ABCD2345"

    @Test
    fun qrDaOrigineECodice() {
        assertEquals(Collegamento("https://crm.azienda.it", "ABCD2345"), Collegamenti.daQr(qr, false))
    }

    @Test
    fun httpSoloSeAmmesso() {
        val http = qr.replace("https", "http")
        assertTrue(rifiuto { Collegamenti.daQr(http, false) }.contains("https://"))
        assertEquals("http://crm.azienda.it", Collegamenti.daQr(http, true).origine)
    }

    @Test
    fun qrDiAltroRifiutato() {
        rifiuto { Collegamenti.daQr("https://crm.azienda.it/altro#collega=ABCD2345", false) }
        rifiuto { Collegamenti.daQr("https://crm.azienda.it/app#codice=ABCD2345", false) }
    }

    @Test
    fun codiceTolleraMinuscoleSpaziTrattini() {
        assertEquals("ABCD2345", Collegamenti.codice(" abcd-23 45 "))
    }

    @Test
    fun codiceSbagliatoSpiegaPerche() {
        assertTrue(rifiuto { Collegamenti.codice("ABCDo345") }.contains("0, O, 1 o I"))
        assertTrue(rifiuto { Collegamenti.codice("ABCD1345") }.contains("0, O, 1 o I"))
        assertTrue(rifiuto { Collegamenti.codice("ABCD%345") }.contains("solo lettere e numeri"))
        // A seven-character code is expected to be refused with a message that gives the count
        // typed.
        assertTrue(rifiuto { Collegamenti.codice("ABCD234") }.contains("ne hai scritti 7"))
    }

    @Test
    fun manualeLeggeQrIncollatoNellIndirizzo() {
        assertEquals(Collegamento("https://crm.azienda.it", "ABCD2345"), Collegamenti.daManuale(qr, "", false))
    }

    @Test
    fun indirizzoNudoDiventaHttpsETieneLaPorta() {
        assertEquals("https://crm.azienda.it:8443", Collegamenti.indirizzo(" crm.azienda.it:8443 ", false))
    }

    /**
     * Reference instant, 10:00Z; each avviso ends at 11:00Z unless another end is given.
     */
    private val adesso = Notifiche.millis("2024-05-10T10:00:00Z")!!
    private fun avviso(id: String, quando: String, scade: String = "2024-05-10T11:00:00Z") =
        Avviso(id, "t", "titolo", "testo", quando, scade, "/timbra")

    @Test
    fun scartoDueMinutiEFineEsclusa() {
        // entro starts exactly two minutes after adesso and is shown, dopo starts one second later
        // and is not, and finito, ending exactly at adesso, is excluded.
        val s = Notifiche.scegli(listOf(
            avviso("entro", "2024-05-10T10:02:00Z"),
            avviso("dopo", "2024-05-10T10:02:01Z"),
            avviso("finito", "2024-05-10T09:00:00Z", "2024-05-10T10:00:00Z"),
        ), emptySet(), adesso)
        assertEquals(listOf("entro"), s.mostra.map { it.id })
    }

    @Test
    fun giaMostratiNonRipetutiEFinitiDaTogliere() {
        val s = Notifiche.scegli(listOf(
            avviso("attivo", "2024-05-10T09:00:00Z"),
            avviso("finito", "2024-05-10T09:00:00Z", "2024-05-10T09:30:00Z"),
        ), setOf("attivo", "finito", "sparito"), adesso)
        assertEquals(emptyList<Avviso>(), s.mostra)
        // togli holds shown ids that have ended or have left the list; attivo is neither repeated
        // nor removed.
        assertEquals(setOf("finito", "sparito"), s.togli)
    }

    @Test
    fun orarioIlleggibileMaiMostrato() {
        val s = Notifiche.scegli(listOf(
            avviso("senzaFuso", "2024-05-10T09:00:00"),
            avviso("mese13", "2024-05-10T09:00:00Z", "2024-13-10T11:00:00Z"),
        ), setOf("mese13"), adesso)
        assertEquals(emptyList<Avviso>(), s.mostra)
        // Neither unreadable time is shown; only mese13, already shown, is to be removed.
        assertEquals(setOf("mese13"), s.togli)
    }

    @Test
    fun toccoSoloConSegnoGiustoEPercorsoLocale() {
        // A page comes back only for a matching non-empty sign and a local path; protocol-relative
        // and absolute addresses are refused.
        assertEquals("/timbra?x=1", Notifiche.paginaDelTocco("/timbra?x=1", "abc", "abc"))
        assertNull(Notifiche.paginaDelTocco("/timbra", "abd", "abc"))
        assertNull(Notifiche.paginaDelTocco("/timbra", "", "abc"))
        assertNull(Notifiche.paginaDelTocco("/timbra", "", ""))
        assertNull(Notifiche.paginaDelTocco("//evil.it/x", "abc", "abc"))
        assertNull(Notifiche.paginaDelTocco("https://evil.it/x", "abc", "abc"))
    }
}
