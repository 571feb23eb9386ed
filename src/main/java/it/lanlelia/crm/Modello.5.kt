/*
 * Runs a clock-in from start to finish inside a view model. It reads the current state, may fetch
 * a rounded location, asks for fingerprint confirmation and sends a signed request. Progress is
 * shown by assigning schermata. Each kind of failure gets its own screen, with a retry closure
 * only where repeating can help. The flag occupato is raised before the coroutine starts and
 * cleared in its finally block, so it covers the whole asynchronous run.
 */
package it.lanlelia.crm

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Modello(application: Application) : AndroidViewModel(application) {

    /** True mentre una timbratura è in corso: evita una seconda partenza. */
    @Volatile internal var occupato = false

    /**
     * A null tocco means no tag was read, so picc and cmac go out as empty strings; chiudiApp is
     * only passed on to riuscita.
     */
    private fun timbra(tipo: String, tocco: LetturaTag.Valido?, chiudiApp: Boolean) {
        // The property is copied into a local, so the null check and the coroutine both use one
        // fixed reference.
        val api = api
        if (api == null || occupato) return
        // The flag is raised before launch, so a second call made right after this one returns at
        // the guard.
        occupato = true
        avviso = null
        val picc = tocco?.picc ?: ""
        val cmac = tocco?.cmac ?: ""
        // The retry reuses the original arguments, so an empty tipo is deduced again from fresh
        // state.
        val riprova = { timbra(tipo, tocco, chiudiApp) }
        schermata = Schermata.InCorso(if (tocco != null) "Leggo il tag..." else "Un momento...")
        // The value -1 means the rows were never counted; it is read only once partita is true,
        // and by then the count has been taken.
        var primaRighe = -1
        var previsto = tipo
        // Diventa vero appena la richiesta di timbratura parte verso il gestionale.
        var partita = false
        viewModelScope.launch {
            try {
                var attuale = withContext(Dispatchers.IO) { api.stato() }
                accogli(attuale)
                if (attuale.informativa != null) {
                    // An outstanding notice stops the flow before anything is signed;
                    // return@launch still reaches finally, which clears occupato.
                    apriPagina("/informativa")
                    return@launch
                }
                primaRighe = attuale.oggi.timbrature.size
                var posizione: Coordinate? = null
                val richiesta = attuale.posizione
                // Location is sought only for a break start that the server requests and already
                // has consent for; if permission is refused, the request goes out without
                // coordinates.
                if (tipo == "inizio_pausa" && richiesta != null && richiesta.richiesta &&
                    richiesta.consenso == true
                ) {
                    val concesso = attivita?.permessoPosizione() ?: false
                    if (concesso) {
                        schermata = Schermata.InCorso("Cerco la posizione...")
                        posizione = posizioneArrotondata(contesto)
                        // The state is read again after the location wait, so the challenge and
                        // status used below come from after it.
                        attuale = withContext(Dispatchers.IO) { api.stato() }
                    }
                }
                // Senza un tipo esplicito si deduce il prossimo passo dallo stato di oggi.
                previsto = tipo.ifEmpty {
                    // For example, an empty tipo with today's state "pausa" gives "fine_pausa";
                    // any unknown state gives "entrata".
                    when (attuale.oggi.stato) {
                        "dentro" -> "uscita"
                        "pausa" -> "fine_pausa"
                        else -> "entrata"
                    }
                }
                schermata = Schermata.InCorso("Conferma con l'impronta")
                val firmatore = firmatore(
                    titoloConferma(previsto),
                    salvato?.let { "${it.utente.nome} ${it.utente.cognome}".trim() },
                )
                val coordinate = posizione
                // scritturaFirmata gets the current challenge, a way to fetch a new one and the
                // payload to sign; partita turns true just before the write, so a later
                // IOException leaves the outcome unknown.
                val esito = scritturaFirmata(
                    firmatore,
                    attuale.sfida,
                    { api.stato().sfida },
                    { sfida -> Firme.timbra(sfida, tipo, picc, cmac) },
                ) { firma, chiave ->
                    partita = true
                    api.timbra(tipo, picc, cmac, coordinate, firma, chiave)
                }
                riuscita(esito, tocco != null, chiudiApp)
            } catch (e: Annullata) {
                avviso = "Timbratura annullata: non \u00e8 stato registrato niente."
                schermata = Schermata.Home
            } catch (e: ErroreApi) {
                if (e.revocato) {
                    revocato()
                } else if (e.codice == "informativa") {
                    apriPagina("/informativa")
                } else if (e.codice != "consenso") {
                    vibra(contesto, false)
                    // Per questi rifiuti ripetere la stessa timbratura non serve.
                    val definitivo = e.codice in setOf("rifiutata", "senza_tag", "tag")
                    schermata = Schermata.Problema(
                        if (e.codice == "tag") "Tocco non accettato" else "Timbratura non registrata",
                        e.message ?: "",
                        if (definitivo) null else riprova,
                    )
                } else {
                    // The refresh ignores its own failure, so the consent screen uses the newest
                    // location request when one is available.
                    runCatching { withContext(Dispatchers.IO) { api.stato() } }
                        .getOrNull()
                        ?.let { accogli(it) }
                    val posizione = stato?.posizione
                    schermata = if (posizione != null) {
                        Schermata.Consenso(posizione, tipo)
                    } else {
                        Schermata.Problema("Pausa non registrata", e.message ?: "")
                    }
                }
            } catch (e: IOException) {
                Log.w("crm", "rete", e)
                // Se la richiesta era partita, si controlla se la timbratura è arrivata comunque.
                val oggi = if (partita) arrivataLoStesso(api, primaRighe, previsto) else null
                if (oggi != null) {
                    // A blank label falls back to the generic text for the row's type.
                    val azione = oggi.etichetta.ifBlank { Testi.azione(oggi.tipo) }
                    riuscita(
                        Esito(oggi.tipo, oggi.etichetta, oggi.ora, oggi.anomalia, "$azione alle ${oggi.ora}", false),
                        tocco != null,
                        chiudiApp,
                    )
                } else {
                    vibra(contesto, false)
                    schermata = Schermata.Problema(
                        "Il gestionale non risponde",
                        if (partita) {
                            "Non so se la timbratura \u00e8 arrivata: controlla l'elenco di oggi prima di riprovare."
                        } else {
                            "La timbratura non \u00e8 partita. Controlla la connessione e riprova."
                        },
                        riprova,
                    )
                }
            } catch (e: ChiaveInvalidata) {
                schermata = Schermata.Problema("Serve un nuovo collegamento", e.message ?: "", collega = true)
            } catch (e: ImprontaNonRiuscita) {
                vibra(contesto, false)
                schermata = Schermata.Problema("Impronta non riuscita", e.message ?: "", riprova)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic Exception branch never swallows it.
                throw e
            } catch (e: Exception) {
                Log.w("crm", "imprevisto", e)
                vibra(contesto, false)
                schermata = Schermata.Problema("Timbratura non registrata", imprevisto(e), riprova)
            } finally {
                occupato = false
            }
        }
    }
}
