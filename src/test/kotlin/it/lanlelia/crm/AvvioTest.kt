package it.lanlelia.crm

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

class AvvioTest : Prova() {
    /**
     * Senza nulla di salvato il benvenuto; col collegamento salvato una nuova partenza
     * (attività e modello nuovi) va alla home e aggiorna; i documenti scaduti spariscono.
     */
    @Test
    fun partenza() {
        collega() // passa dal benvenuto: "Inquadra il QR" c'è solo lì
        scenario!!.close()
        val cartella = Scaricati.cartella(banco.contesto.filesDir).apply { mkdirs() }
        val vecchio = File(cartella, "vecchio.pdf").apply {
            writeText("x")
            setLastModified(System.currentTimeMillis() - 8 * 86_400_000L)
        }
        val fresco = File(cartella, "fresco.pdf").apply { writeText("x") }
        val stati = gestionale.registro().count { it == "stato" }

        avvia()
        aspetta("Entrata", clic = true)
        assertTrue(gestionale.registro().count { it == "stato" } > stati)
        schermo.waitUntil(5_000) { !vecchio.exists() }
        assertTrue(fresco.exists())
    }
}
