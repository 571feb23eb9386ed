package it.lanlelia.crm

import androidx.compose.ui.test.hasText
import it.lanlelia.crm.stubs.ChiaviFinte
import it.lanlelia.crm.stubs.ImprontaFinta
import java.time.Clock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TimbraturaTest : Prova() {
    private val timbra = "POST /api/app/v1/timbra"

    /** Il dito, poi l'esito con l'ora della timbratura, e «OK»: torna l'ora. */
    private fun ditoEFatto(titolo: String, azione: String): String {
        dito(titolo)
        aspetta("$azione registrata alle")
        val ora = gestionale.oggi().getJSONArray("timbrature").let { it.getJSONObject(it.length() - 1).getString("ora") }
        aspetta("$azione alle $ora")
        premi("OK")
        return ora
    }

    /** La scheda di oggi, con i dati, l'invito al tag, le schede del gestionale, l'aggiornamento e un avviso. */
    @Test
    fun laSchedaDiOggi() {
        gestionale.offriAggiornamento("99.0")
        collega()
        aspetta("C'è l'app nuova: versione 99.0")
        aspetta("Fuori")
        aspetta("Nessuna timbratura oggi.")
        aspetta("Puoi anche timbrare col tag")
        aspetta("Cedolino di giugno")
        aspetta("Ferie da confermare")
        for ((etichetta, valore) in listOf("Persona" to "Giulia Ferraris", "Azienda" to "Officine Ferraris Srl",
                "Tag delle timbrature" to "Non ancora installato")) {
            aspetta(etichetta)
            aspetta(valore)
        }
        premi("Entrata")
        finche { ImprontaFinta.inAttesa() }
        ImprontaFinta.annulla()
        aspetta("Timbratura annullata: non è stato registrato niente.")
        premi("Entrata")
        val ora = ditoEFatto("Conferma l'entrata", "Entrata")
        aspetta("$ora  Entrata · dal telefono")
        aspetta("Ultima timbratura")
        assertEquals(1, quante("timbra entrata"))
    }

    /** Entrata e uscita dai pulsanti, firmate col dito; il gestionale le registra. */
    @Test
    fun entrataEUscita() {
        collega()
        premi("Entrata")
        val entrata = ditoEFatto("Conferma l'entrata", "Entrata")
        aspetta("Al lavoro dalle $entrata")
        premi("Uscita")
        val uscita = ditoEFatto("Conferma l'uscita", "Uscita")
        aspetta("Uscita alle $uscita")
        aspetta("Fuori")
        assertTrue(gestionale.registro().containsAll(listOf("timbra entrata", "timbra uscita")))
        assertEquals("fuori", gestionale.statoOggi())
    }

    /** Con un'informativa da accettare il pulsante apre la sua pagina, dopo l'ingresso col dito, e non timbra. */
    @Test
    fun informativaDaLeggere() {
        gestionale.informativaDaAccettare(true)
        collega()
        premi("Entrata")
        dito("Apri le tue pagine")
        finche { modello.schermata == Schermata.Pagina("/informativa") }
        assertTrue("sessione-web" in gestionale.registro())
        assertEquals(0, quante("timbra entrata"))
    }

    /** La risposta persa prima dell'esecuzione si riprova; quella persa dopo vale come fatta, senza doppioni. */
    @Test
    fun rispostaPersa() {
        collega()
        gestionale.perdiRisposta(timbra, false)
        premi("Entrata")
        dito("Conferma l'entrata")
        aspetta("Il gestionale non risponde")
        aspetta("Non so se la timbratura è arrivata")
        assertEquals(0, quante("timbra entrata"))
        premi("Riprova")
        ditoEFatto("Conferma l'entrata", "Entrata")
        gestionale.perdiRisposta(timbra, true)
        premi("Uscita")
        dito("Conferma l'uscita")
        aspetta("Uscita alle")
        assertTrue(modello.schermata is Schermata.Fatto)
        premi("OK")
        aspetta("Fuori")
        assertEquals(1, quante("timbra entrata"))
        assertEquals(1, quante("timbra uscita"))
    }

    /** Un rifiuto che riprovare non aggiusta, poi la chiave del telefono sparita: niente «Riprova». */
    @Test
    fun problemiSenzaRiprova() {
        collega()
        premi("Entrata")
        ditoEFatto("Conferma l'entrata", "Entrata")
        aspetta("Al lavoro dalle")
        // A mezzanotte il gestionale ricomincia la giornata: la home mostra ancora «Uscita».
        gestionale.orologio(Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(1)))
        premi("Uscita")
        dito("Conferma l'uscita")
        aspetta("Adesso non puoi timbrare «Uscita»: risulti fuori.")
        assertTrue(schermo.onAllNodes(hasText("Riprova")).fetchSemanticsNodes().isEmpty())
        assertTrue("timbra ! rifiutata" in gestionale.registro())
        premi("Torna alla home")
        aspetta("Nessuna timbratura oggi.")
        ChiaviFinte.svuota()
        premi("Entrata")
        aspetta("Serve un nuovo collegamento")
        assertFalse(ImprontaFinta.inAttesa())
        premi("Collega di nuovo")
        aspetta("Inquadra il QR")
        assertEquals(null, modello.salvato)
    }
}
