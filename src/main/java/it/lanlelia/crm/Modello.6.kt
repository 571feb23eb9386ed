/*
 * ViewModel that drives the app's screens through `schermata`, runs signed writes such as the
 * consent answer, and checks after a stamp whether it arrived anyway. A write sets `occupato`
 * before its coroutine starts and clears it in `finally`, so only one write runs at a time.
 * Results are stored as the next screen, and `aggiorna` follows changes that need fresh state. A
 * successful consent answer either resumes the pending stamp kept in `Consenso.poi` or returns to
 * settings.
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

    /**
     * Must be assigned before `riuscita` runs with `chiudi` true, otherwise reading it throws.
     */
    internal lateinit var archivio: Archivio

    @Volatile
    internal var occupato: Boolean = false
    /**
     * Elapsed-realtime milliseconds of the last successful NFC stamp, 0 until one happens.
     */
    private var ultimoTag = 0L

    private fun riuscita(esito: Esito, daNfc: Boolean, chiudi: Boolean) {
        vibra(contesto, true)
        // elapsedRealtime counts from boot and ignores wall-clock changes.
        if (daNfc) ultimoTag = SystemClock.elapsedRealtime()
        schermata = Schermata.Fatto(esito, chiudi)
        // la prima chiusura dopo un tag viene ricordata anche nell'archivio
        if (chiudi && !tagGiaAperto) {
            // The archive is written first, then the in-memory flag, so later closings skip both
            // writes.
            archivio.setTagGiaAperto(true)
            tagGiaAperto = true
        }
        aggiorna()
    }

    // Dopo una timbratura rilegge lo stato e chiede a Riconcilia se la
    // timbratura risulta arrivata; null se manca la base di confronto o
    // la lettura non riesce.
    private suspend fun arrivataLoStesso(api: Api, righePrima: Int, tipo: String?): TimbraturaOggi? =
        when {
            // nessuna base di confronto
            righePrima < 0 -> null
            else -> {
                // Any failure of the read becomes null, which the caller treats as unknown
                // arrival.
                val dopo = runCatching {
                    withContext(Dispatchers.IO) { Lettura.applicaSalvato(api) }
                }.getOrNull()
                if (dopo == null) null
                else {
                    // The fresh state is taken in before comparing, so it is kept even when
                    // Riconcilia finds no match.
                    accogli(dopo)
                    Riconcilia.arrivata(righePrima, tipo, dopo.oggi)
                }
            }
        }

    /**
     * Any tipo outside the four known ones gets the generic title.
     */
    private fun titoloConferma(tipo: String): String = when (tipo) {
        "entrata" -> "Conferma l'entrata"
        "uscita" -> "Conferma l'uscita"
        "inizio_pausa" -> "Conferma l'inizio della pausa"
        "fine_pausa" -> "Conferma la fine della pausa"
        else -> "Conferma la timbratura"
    }

    fun fineEsito() {
        // Does nothing unless the current screen is Fatto, so a repeated call is harmless.
        val fatto = schermata as? Schermata.Fatto ?: return
        schermata = Schermata.Home
        // With no attached attivita the app stays open.
        if (fatto.chiudiApp) attivita?.chiudiDopoIlTag()
    }

    fun esciDalConsenso() {
        val daQui = (schermata as? Schermata.Consenso)?.poi
        // con una timbratura in sospeso si torna alla home, altrimenti alle impostazioni
        if (daQui != null) allaHome() else schermata = Schermata.Impostazioni
    }

    // riapre il foglio del consenso con la posizione corrente
    fun cambiaConsenso() {
        // Nothing happens without a known posizione; `poi` null means answering leads back to
        // settings.
        stato?.posizione?.let { schermata = Schermata.Consenso(it, null) }
    }

    fun allaHome() {
        schermata = Schermata.Home
        aggiorna()
    }

    // accettare o rifiutare l'informativa è una scrittura firmata

    fun rispondiConsenso(risposta: Boolean) {
        val consenso = schermata as? Schermata.Consenso ?: return
        val api = api ?: return
        // Check and set together: a second tap while a write is running is ignored.
        if (occupato) return
        occupato = true
        viewModelScope.launch {
            // Set only after the signed write succeeds; read after `finally` to pick the next
            // screen.
            var pending: Schermata.Consenso? = null
            try {
                scritturaFirmata(firmatore(
                    titolo = if (risposta) "Accetti l'informativa" else "Non accetti l'informativa",
                    sottotitolo = "Conferma la tua risposta",
                ), lucchetto = null, sfida = api::sfida,
                    firma = { nonce -> Firme.consenso(nonce, risposta, consenso.posizione.versione) },
                ) { nonce, firma -> api.consenso(risposta, consenso.posizione.versione, nonce, firma) }
                pending = consenso
            } catch (_: Annullata) {
                schermata = consenso
            } catch (e: ErroreApi) {
                when {
                    e.revocato -> revocato()
                    // il testo che hai letto è superato: rileggi quello attuale
                    e.codice == "versione" -> {
                        val fresco = runCatching {
                            withContext(Dispatchers.IO) { Lettura.stato(api) }
                        }.getOrNull()
                        if (fresco != null) accogli(fresco)
                        // If the reread fails, the old posizione is kept but the changed-text
                        // message is still shown.
                        val versione = fresco?.posizione ?: consenso.posizione
                        schermata = consenso.copy(versione, consenso.poi,
                            "Il testo dell'informativa è appena cambiato: rileggilo e rispondi di nuovo.")
                    }
                    else -> schermata = consenso.copy(consenso.posizione, consenso.poi, e.message)
                }
            } catch (e: IOException) {
                Log.w("crm", "rete", e)
                schermata = consenso.copy(consenso.posizione, consenso.poi,
                    "Il gestionale non risponde: la risposta non è stata salvata. Riprova.")
            } catch (e: ChiaveInvalidata) {
                schermata = Schermata.Problema("Serve un nuovo collegamento", e.message.orEmpty(), onlyHelp = true)
            } catch (e: ImprontaNonRiuscita) {
                schermata = consenso.copy(consenso.posizione, consenso.poi, e.message)
            } catch (e: CancellationException) {
                // Rethrown so the coroutine really stops instead of being caught by the generic
                // handler below.
                throw e
            } catch (e: Exception) {
                Log.w("crm", "imprevisto", e)
                schermata = consenso.copy(consenso.posizione, consenso.poi, imprevisto(e))
            } finally {
                // Cleared before the pending stamp is resumed, so the flag is free when `timbra`
                // is called.
                occupato = false
            }
            // riuscita: riprende la timbratura in sospeso o torna alle impostazioni
            pending?.poi?.let { timbra(it, null, false) }
            // `poi` null means the sheet was opened from settings, so that screen is shown again.
            if (pending != null && pending.poi == null) {
                schermata = Schermata.Impostazioni
                aggiorna()
            }
        }
    }
}
