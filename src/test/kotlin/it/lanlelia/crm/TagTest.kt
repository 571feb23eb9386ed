package it.lanlelia.crm

import android.nfc.Tag
import it.lanlelia.crm.stubs.Ntag424Finto
import it.lanlelia.crm.stubs.TelefonoNfc
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

class TagTest : Prova() {
    private val uid = byteArrayOf(0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66)
    private val tag = Ntag424Finto(uid)

    /** Il tag appoggiato al telefono con l'app in primo piano (lettore acceso). */
    private fun tocca(t: Tag) = assertTrue(TelefonoNfc.tocca(banco.contesto, t))

    private fun timbrature() = gestionale.registro().count { it.startsWith("timbra ") }

    /** Dalla scheda dei tag: «Nuovo tag», il nome proposto, le chiavi chieste con l'impronta. */
    private fun nuovoIngresso() {
        premi("Stati")
        aspetta("Nessun tag registrato.")
        premi("Nuovo tag")
        aspetta("Ingresso")
        premi("Continua")
        dito()
        aspetta("Appoggia il tag nuovo")
    }

    /** Il tag appoggiato viene programmato, poi registrato con l'impronta. */
    private fun appoggiaERegistra() {
        tocca(TelefonoNfc.tag(tag))
        aspetta("Tag programmato: lo registro nel gestionale.")
        dito()
        aspetta("Tag pronto")
    }

    private fun programmaIngresso() {
        nuovoIngresso()
        appoggiaERegistra()
    }

    /** Un tag nuovo programmato e registrato, poi letto dalla scheda dei tag. */
    @Test
    fun programmaELeggi() {
        collega()
        programmaIngresso()
        premi("Fatto")
        aspetta("Mai usato")
        aspetta("04112233445566")
        val registrato = gestionale.tagRegistrati().getJSONObject(0)
        assertEquals("Ingresso" to "04112233445566", registrato.getString("nome") to registrato.getString("uid"))
        premi("Leggi un tag")
        aspetta("Appoggia il tag dietro al telefono")
        tocca(TelefonoNfc.tag(tag))
        aspetta("Tag «Ingresso» pronto")
        aspetta("${gestionale.origine()}/timbra/tag")
        aspetta("Presente: il codice cambia a ogni tocco")
        aspetta("Registrato come «Ingresso»")
    }

    /** Un tag senza ISO-DEP non si programma; uno staccato a metà (chiave 1 già cambiata) si riappoggia e il giro finisce. */
    @Test
    fun tagNonAdattoOStaccato() {
        collega()
        nuovoIngresso()
        tocca(TelefonoNfc.tag(uid, null, false))
        aspetta("Questo tag non è un NTAG 424 DNA")
        val primoTocco = TelefonoNfc.tag(tag)
        TelefonoNfc.staccaDopo(tag, 12)
        tocca(primoTocco)
        aspetta("Il tag si è allontanato")
        assertEquals(0, gestionale.tagRegistrati().length())
        appoggiaERegistra()
        assertEquals("04112233445566", gestionale.tagRegistrati().getJSONObject(0).getString("uid"))
    }

    /** Il tag sulla home timbra; un secondo tocco entro 15 s non conta, dopo sì. */
    @Test
    fun timbraColTag() {
        collega()
        programmaIngresso()
        premi("Notifiche")
        aspetta("Entrata", clic = true)
        tocca(TelefonoNfc.tag(tag))
        aspetta("Conferma con l'impronta")
        dito()
        aspetta("Entrata registrata alle")
        aspetta("col tag «Ingresso»")
        assertEquals("dentro", gestionale.statoOggi())
        assertTrue("tocco Ingresso" in gestionale.registro())
        premi("OK")
        tocca(TelefonoNfc.tag(tag))
        aspetta("Hai appena timbrato col tag")
        assertEquals(1, timbrature())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15))
        tocca(TelefonoNfc.tag(tag))
        dito()
        aspetta("Uscita registrata alle")
        assertEquals("fuori", gestionale.statoOggi())
        scenario!!.onActivity { assertFalse(shadowOf(it).isTaskMovedToBack) }
    }

    /** Dall'intento NDEF ad app chiusa: timbra, e dopo l'OK l'app torna in secondo piano. */
    @Test
    fun timbraDallIntento() {
        collega()
        programmaIngresso()
        scenario!!.close()
        avvia(TelefonoNfc.intento(tag))
        dito()
        aspetta("col tag «Ingresso»")
        assertEquals("dentro", gestionale.statoOggi())
        premi("OK")
        scenario!!.onActivity { assertTrue(shadowOf(it).isTaskMovedToBack) }
    }

    /** Un tag col modello di zeri va programmato; uno senza il nostro indirizzo non è delle timbrature. */
    @Test
    fun tagDaProgrammareOEstraneo() {
        collega()
        val modelloDiZeri = "${gestionale.origine()}/timbra/tag?picc=${"0".repeat(32)}&cmac=${"0".repeat(16)}"
        tocca(TelefonoNfc.tag(uid, modelloDiZeri, true))
        aspetta("Tag da programmare")
        premi("Torna alla home")
        aspetta("Entrata", clic = true)
        tocca(TelefonoNfc.tag(tag))
        aspetta("Questo non sembra il tag delle timbrature")
        assertEquals(0, timbrature())
    }
}
