/*
 * Drives the location consent from the home and from the settings, and checks that
 * posizioneArrotondata rounds the first fix it receives. Each consent answer needs a fingerprint.
 * The tests read consensoPosizione and registro to see what reached the gestionale.
 */
package it.lanlelia.crm

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConsensoTest : Prova() {
    /**
     * Opening words of the consent notice; waiting for them shows that the consent screen is open.
     */
    private val testo = "Quando inizi la pausa l'app può mandare la tua posizione approssimata"

    /** Alla prima pausa il consenso (indietro torna alla home), poi «Accetto» e la pausa parte con la posizione arrotondata. */
    @Test
    fun pausaConPosizione() {
        // The permission is granted up front, so the test never has to answer a permission prompt.
        shadowOf(banco.contesto).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        collega()
        premi("Entrata")
        dito("Conferma l'entrata")
        premi("OK")
        premi("Inizia pausa")
        aspetta(testo)
        // Going back from the consent must leave no answer stored and start no pause, as checked
        // just below.
        schermo.onNodeWithContentDescription("Indietro").performClick()
        finche { modello.schermata == Schermata.Home }
        assertEquals(null, gestionale.consensoPosizione())
        assertFalse("timbra inizio_pausa" in gestionale.registro())
        // il telefono sa dov'è da poco, dalla rete
        val luoghi = shadowOf(banco.contesto.getSystemService(LocationManager::class.java))
        luoghi.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        luoghi.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 45.46427
            longitude = 9.18951
            // Stamping the fix with the current elapsed time makes it count as recent.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        premi("Inizia pausa")
        premi("Accetto")
        // Two fingerprints in a row: first for the consent answer, then for the pause itself, each
        // identified by its prompt title.
        dito("Accetti l'informativa")
        dito("Conferma l'inizio della pausa")
        aspetta("Inizio pausa registrata alle")
        assertEquals(true, gestionale.consensoPosizione())
        // Index 1 is the pause; index 0 is the entry stamped earlier in this test.
        val pausa = gestionale.oggi().getJSONArray("timbrature").getJSONObject(1)
        assertEquals("inizio_pausa", pausa.getString("tipo"))
        // Rounded to two decimals: 45.46427 becomes 45.46 and 9.18951 becomes 9.19. A delta of 0.0
        // demands exactly those values.
        assertEquals(45.46, pausa.getJSONObject("posizione").getDouble("lat"), 0.0)
        assertEquals(9.19, pausa.getJSONObject("posizione").getDouble("lon"), 0.0)
    }

    /** Dalle impostazioni: «Non accetto» firmato col dito torna alle impostazioni e il gestionale lo sa. */
    @Test
    fun rifiutoDalleImpostazioni() {
        collega()
        schermo.onNodeWithContentDescription("Impostazioni").performClick()
        premi("Leggi l'informativa e rispondi")
        aspetta(testo)
        premi("Non accetto")
        dito("Non accetti l'informativa")
        aspetta("Rileggi e cambia la risposta")
        // A refusal returns to the settings screen, not to the home.
        assertEquals(Schermata.Impostazioni, modello.schermata)
        assertEquals(false, gestionale.consensoPosizione())
        // Refusing sends the consent answer but no stamp of any kind.
        assertFalse(gestionale.registro().any { it.startsWith("timbra") })
        assertTrue("consenso-posizione" in gestionale.registro())
    }

    /** Senza posizioni recenti si misura: la prima che arriva, dalla rete, basta e ferma la richiesta al GPS, che al chiuso non ne ha. */
    @Test
    fun primaPosizioneFermaGliAltri() {
        shadowOf(banco.contesto).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val luoghi = shadowOf(banco.contesto.getSystemService(LocationManager::class.java))
        luoghi.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        luoghi.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        var trovata: Coordinate? = null
        // posizioneArrotondata suspends until a fix arrives. It runs on the main looper, which the
        // test advances by hand with idle.
        MainScope().launch { trovata = posizioneArrotondata(banco.contesto) }
        shadowOf(Looper.getMainLooper()).idle()
        // After the first idle a GPS request is pending, because no recent fix exists.
        assertEquals(1, luoghi.getLocationRequests(LocationManager.GPS_PROVIDER).size)
        luoghi.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 45.46427; longitude = 9.18951 })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Coordinate(45.46, 9.19), trovata)
        // The network fix ends the search, and the pending GPS request is removed as well.
        assertEquals(0, luoghi.getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }
}
