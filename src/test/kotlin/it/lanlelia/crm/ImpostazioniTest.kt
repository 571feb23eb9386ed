/*
 * Covers three ways a phone loses its link to the gestionale: unlinking with a fingerprint,
 * unlinking on the phone only, and a revocation the app learns of from a 401. Each ends with
 * nothing saved, checked through Archivio or by a restart that lands on the QR screen.
 */
package it.lanlelia.crm

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ImpostazioniTest : Prova() {
    /**
     * Opens settings through the icon's content description and waits for the linked-gestionale
     * section.
     */
    private fun apriImpostazioni() {
        schermo.onNodeWithContentDescription("Impostazioni").performClick()
        aspetta("Gestionale collegato")
    }

    /** Il collegamento nelle impostazioni; scollegare col dito avvisa il gestionale e dimentica tutto. */
    @Test
    fun scollegaColDito() {
        collega()
        apriImpostazioni()
        aspetta("127.0.0.1:${gestionale.porta()}")
        aspetta("Giulia Ferraris")
        aspetta(modello.salvato!!.nomeTelefono)
        aspetta(BuildConfig.VERSION_NAME)
        aspetta("Leggi l'informativa e rispondi", clic = true)
        premi("Scollega questo telefono")
        dito()
        aspetta("Telefono scollegato. Per timbrare di nuovo serve un nuovo QR")
        assertTrue("scollega" in gestionale.registro())
        // A fresh start shows that the link is gone, because the QR prompt appears only on the
        // welcome screen.
        scenario!!.close()
        avvia()
        aspetta("Inquadra il QR")
    }

    /** Scollegare solo da qui non chiede nulla al gestionale. */
    @Test
    fun scollegaSoloQui() {
        collega()
        apriImpostazioni()
        premi("Scollega solo da qui")
        aspetta("Collegamento tolto da questo telefono")
        assertFalse("scollega" in gestionale.registro())
        assertNull(Archivio(banco.contesto).leggi())
    }

    /** Revocato dal gestionale, la prima chiamata che riceve 401 fa dimenticare tutto. */
    @Test
    fun revocato() {
        collega()
        // revoca reports one revoked phone; the app learns of it only at its next call.
        assertEquals(1, gestionale.revoca())
        premi("Entrata")
        aspetta("Questo telefono è stato scollegato dal gestionale")
        aspetta("Inquadra il QR")
        assertTrue("stato ! revocato" in gestionale.registro())
        assertNull(Archivio(banco.contesto).leggi())
    }
}
