/*
 * Holds the time-clock screen state and drives stamping. aggiorna fetches the state off the main
 * thread, then accogli applies it and syncs the local archive. A concurrent-refresh flag drops
 * overlapping calls, and every failure becomes a user-facing message. premi and timbraColTag both
 * end in timbra, but first apply gates: a pending notice, location consent, or a repeated tag tap.
 */
package it.lanlelia.crm

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Modello(application: Application) : AndroidViewModel(application) {

    private val archivio = Archivio(contesto)

    /**
     * Milliseconds on the elapsedRealtime clock, starting at 0; it is compared there, so it is
     * unaffected by wall-clock changes.
     */
    private var ultimoTag = 0L

    /** Riscarica lo stato dal gestionale, se non lo sta già facendo. */
    fun aggiorna() {
        val a = api ?: return
        if (aggiornando) return
        // Set before launching and cleared in finally, so a second call made while a fetch is
        // running returns at once.
        aggiornando = true
        viewModelScope.launch {
            try {
                val s = withContext(Dispatchers.IO) { a.stato() }
                accogli(s)
                Promemoria.subito(contesto)
            } catch (e: ErroreApi) {
                if (e.revocato) revocato() else erroreStato = e.message
            } catch (e: IOException) {
                Log.w("crm", "rete", e)
                erroreStato = "Non riesco a raggiungere il gestionale: controlla la connessione. Quello che vedi potrebbe non essere aggiornato."
            } catch (e: CancellationException) {
                // Rethrown so that scope cancellation is not turned into an error message by the
                // generic catch below.
                throw e
            } catch (e: Exception) {
                Log.w("crm", "imprevisto", e)
                erroreStato = imprevisto(e)
            } finally {
                aggiornando = false
            }
        }
    }

    private fun accogli(s: Stato) {
        stato = s
        erroreStato = null
        archivio.aggiorna(s.utente, s.azienda)
        // Keeps the saved copy in line with the fresh user and company; if it is null, it stays
        // null.
        salvato = salvato?.copy(utente = s.utente, azienda = s.azienda)
        if (!s.utente.gestisceTag) scheda = 0
    }

    /**
     * Una timbratura senza tag. Finché c'è un'informativa da leggere apre quella; all'inizio
     * di una pausa chiede prima il consenso alla posizione, se richiesto e non ancora dato.
     */
    fun premi(tipo: String) {
        if (stato?.informativa != null) {
            apriPagina("/informativa")
            return
        }
        val posizione = stato?.posizione
        // Asks for consent only when location is requested and not yet answered either way.
        if (tipo == "inizio_pausa" && posizione != null && posizione.richiesta && posizione.consenso == null) {
            schermata = Schermata.Consenso(posizione, tipo)
            return
        }
        timbra(tipo, null, false)
    }

    /** Un tocco valido entro 15 secondi dal precedente non conta. */
    private fun timbraColTag(lettura: LetturaTag, chiudiApp: Boolean) {
        when (lettura) {
            is LetturaTag.Valido -> {
                // With ultimoTag at 100000 and now at 110000, the gap of 10000 is below 15000, so
                // the tap is ignored.
                if (SystemClock.elapsedRealtime() - ultimoTag < 15_000) {
                    avviso = "Hai appena timbrato col tag: questo tocco non conta. Se serve davvero, riprova fra qualche secondo."
                    if (schermata !is Schermata.Fatto) allaHome()
                } else {
                    // The empty type leaves the kind of stamp to the tag reading.
                    timbra("", lettura, chiudiApp)
                }
            }
            LetturaTag.DaProgrammare -> {
                vibra(contesto, false)
                schermata = Schermata.Problema(
                    "Tag da programmare",
                    "Questo tag delle timbrature non è ancora programmato e non firma i tocchi. Avvisa l'ufficio.",
                )
            }
            LetturaTag.Estraneo -> {
                avviso = "Questo non sembra il tag delle timbrature."
                if (chiudiApp) allaHome()
            }
        }
    }
}
