package it.lanlelia.crm

import androidx.compose.ui.test.hasText
import com.google.mlkit.common.MlKitException
import it.lanlelia.crm.stubs.ImprontaFinta
import it.lanlelia.crm.stubs.ScannerFinto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CollegamentoTest : Prova() {
    /** QR → Collego → Conferma → impronta → Home; il gestionale ha la chiave del telefono. */
    @Test
    fun colQr() {
        collega()
        assertTrue(gestionale.registro().containsAll(listOf("collega", "stato")))
        assertEquals("Giulia", modello.salvato?.utente?.nome)
    }

    /** Un QR che non è quello giusto, e il lettore che manca o si sta scaricando. */
    @Test
    fun qrSbagliatoOLettoreAssente() {
        avvia()
        ScannerFinto.leggi("https://esempio.it/altro")
        premi("Inquadra il QR")
        aspetta("Questo QR non è quello per collegare il telefono")
        ScannerFinto.fallisci(MlKitException.UNAVAILABLE)
        premi("Inquadra il QR")
        aspetta("Il lettore del QR si sta preparando")
        ScannerFinto.fallisci(MlKitException.CODE_SCANNER_UNAVAILABLE)
        premi("Inquadra il QR")
        aspetta("Il lettore del QR non è disponibile")
        assertTrue("collega" !in gestionale.registro())
    }

    /** A mano; un codice sbagliato resta scritto col messaggio, quello giusto collega. */
    @Test
    fun aMano() {
        avvia()
        premi("Scrivi il codice a mano")
        val indirizzo = gestionale.origine().removePrefix("https://")
        scrivi("Indirizzo del gestionale", indirizzo)
        scrivi("Codice", "K7MP2QX")
        premi("Collega")
        aspetta("Il codice ha 8 caratteri: ne hai scritti 7.")
        aspetta(indirizzo)
        aspetta("K7MP2QX")
        scrivi("Codice", "K7MP2QXR")
        premi("Collega")
        aspetta("Ciao, Giulia")
        dito()
        aspetta("Entrata", clic = true)
        assertTrue("collega" in gestionale.registro())
    }

    /** Un errore dell'impronta si legge; annullarla lascia la conferma pulita, e il pulsante riprova. */
    @Test
    fun confermaFallitaOAnnullata() {
        avvia()
        ScannerFinto.leggi(gestionale.testoQr())
        premi("Inquadra il QR")
        aspetta("Ciao, Giulia")
        finche { ImprontaFinta.inAttesa() }
        ImprontaFinta.errore(7, "Troppi tentativi")
        aspetta("Troppi tentativi")
        premi("Conferma con l'impronta")
        finche { ImprontaFinta.inAttesa() }
        ImprontaFinta.annulla()
        schermo.waitUntil(15_000) { schermo.onAllNodes(hasText("Troppi tentativi", substring = true)).fetchSemanticsNodes().isEmpty() }
        aspetta("Ciao, Giulia")
        premi("Conferma con l'impronta")
        dito()
        aspetta("Entrata", clic = true)
    }
}
