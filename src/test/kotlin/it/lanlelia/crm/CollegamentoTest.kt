package it.lanlelia.crm

import com.google.mlkit.common.MlKitException
import it.lanlelia.crm.stubs.ScannerFinto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CollegamentoTest : Prova() {
    /** Lavoro 2: QR → Collego → Conferma → impronta → Home; il gestionale ha la chiave del telefono. */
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
}
