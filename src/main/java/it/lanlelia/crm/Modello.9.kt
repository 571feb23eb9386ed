/*
 * Runs two signed exchanges with the management server: detaching this phone, and opening its web
 * pages. Each exchange fetches a challenge from api, has it signed through a signer built with
 * prompt texts, and sends the result back. Failures become either a settings error text or a
 * problem screen. A revoked reply forgets the link just as a success would. The busy flag guards
 * detaching, while scambioInCorso and ultimoIngresso decide whether opening a page reuses the
 * recent web session or starts a new exchange.
 */
package it.lanlelia.crm

import android.app.Application
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class Modello(
    application: Application,
    private val principale: Handler,
    val pagine: Pagine,
) : AndroidViewModel(application) {

    /** Mentre e' vero le azioni sono spente, per non partire due volte. */
    @Volatile
    var occupato = false
        internal set

    /** Vero mentre si sta aprendo una sessione web, per non chiederne due insieme. */
    private var scambioInCorso = false

    /**
     * Momento (orologio di sistema, elapsedRealtime) dell'ultimo ingresso riuscito.
     * Zero se non ce n'e' uno valido.
     */
    private var ultimoIngresso: Long = 0L

    /** Porta via questo telefono chiedendolo al gestionale. */
    fun scollega() {
        // With no api there is nothing to send, so the call returns silently. The busy check after
        // it ignores a second tap while the first exchange is still running.
        val a = api ?: return
        if (occupato) return
        // This is set before launch, so it is already true when this method returns. The finally
        // block clears it on every outcome, including cancellation.
        occupato = true
        erroreImpostazioni = null
        viewModelScope.launch {
            try {
                val f = firmatore("Scollega questo telefono", null)
                // a.sfida() supplies the challenge, Firme.scollega builds from tok what is signed,
                // and a.scollega receives before and sig.
                scritturaFirmata(
                    f,
                    null,
                    { a.sfida() },
                    { tok -> Firme.scollega(tok) },
                    { before, sig -> a.scollega(before, sig) },
                )
                // This is reached only when the signed write returned without throwing.
                dimentica("Telefono scollegato. Per timbrare di nuovo serve un nuovo QR dall'ufficio.")
            } catch (_: Annullata) {
                // lasciato stare
            } catch (e: ErroreApi) {
                // Se il telefono risultava gia' tolto dal gestionale l'effetto e' lo stesso:
                // allora si porta via anche qui.
                if (e.revocato) {
                    dimentica("Telefono scollegato.")
                } else {
                    erroreImpostazioni = e.message
                }
            } catch (e: IOException) {
                // Senza rete il gestionale non ha saputo nulla: il telefono risulta ancora collegato.
                Log.w("crm", "rete", e)
                erroreImpostazioni =
                    "Il gestionale non risponde, quindi il telefono risulta ancora collegato. " +
                        "Riprova, oppure scollegalo solo da qui e chiedi all'ufficio di revocarlo."
            } catch (e: ChiaveInvalidata) {
                // An invalidated key also forgets the link, showing the exception's own message.
                dimentica(e.message)
            } catch (e: ImprontaNonRiuscita) {
                erroreImpostazioni = e.message
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of falling into
                // the generic Exception branch.
                throw e
            } catch (e: Exception) {
                Log.w("crm", "imprevisto", e)
                erroreImpostazioni = imprevisto(e)
            } finally {
                occupato = false
            }
        }
    }

    /** Toglie il collegamento da qui senza chiedere nulla al gestionale. */
    fun scollegaSoloQui() {
        dimentica("Collegamento tolto da questo telefono. Chiedi all'ufficio di revocarlo dal gestionale.")
    }

    fun ricollega() {
        // Forgets the link without leaving any message.
        dimentica(null)
    }

    /** Il gestionale ha revocato questo telefono. */
    internal fun revocato() {
        dimentica(
            "Questo telefono è stato scollegato dal gestionale. " +
                "Per timbrare di nuovo chiedi all'ufficio un nuovo QR.",
        )
    }

    /** Apre una delle pagine di questo telefono accedendo con la sua stessa chiave. */
    fun apriPagina(percorso: String, nuovoIngresso: Boolean = false) {
        val s = salvato ?: return
        // When Indirizzi.percorso returns null, the page falls back to "/timbra".
        val verso = Indirizzi.percorso(percorso) ?: "/timbra"
        pagine.origine = s.origine
        titoloPagina = ""

        // Entrati da poco: la sessione web e' ancora buona, si ricarica solo la pagina.
        if (!nuovoIngresso && ultimoIngresso > 0 &&
            (SystemClock.elapsedRealtime() - ultimoIngresso) < 540_000L
        ) {
            // This is the reuse path: within 540_000 ms of the last successful login, no new
            // exchange is made. For example, a login at elapsed time 1_000_000 is reused for calls
            // up to 1_539_999.
            schermata = Schermata.Pagina(verso)
            // Loading is posted to the main handler. If no activity exists when it runs, nothing
            // loads, even though the screen already shows Pagina.
            principale.post {
                val a = attivita ?: return@post
                pagine.prepara(a)
                pagine.carica(verso)
            }
            return
        }

        val a = api ?: return
        // This guard exists only on the new-exchange path, so a second call made during an
        // exchange returns with no effect.
        if (scambioInCorso) return
        scambioInCorso = true
        // Si azzera prima di provare: finche' l'ingresso non riesce non vale come recente.
        ultimoIngresso = 0L
        viewModelScope.launch {
            try {
                val f = firmatore("Apri le tue pagine", "Conferma che sei tu")
                val risposta = scritturaFirmata(
                    f,
                    null,
                    { a.sfida() },
                    Firme::sessioneWeb,
                    { before, sig -> a.sessioneWeb(before, sig) },
                )

                // The timestamp is stored only after success, so the reuse window starts from this
                // moment.
                ultimoIngresso = SystemClock.elapsedRealtime()
                schermata = Schermata.Pagina(verso)
                val cantiere = attivita
                if (cantiere != null) {
                    // prepara runs only when an activity is present. entra is called with the
                    // server reply either way.
                    pagine.prepara(cantiere)
                }
                pagine.entra(risposta, verso)
            } catch (e: Annullata) {
                // Only a page screen is replaced by Home; any other screen stays as it is.
                if (schermata is Schermata.Pagina) schermata = Schermata.Home
            } catch (e: ErroreApi) {
                if (e.revocato) {
                    revocato()
                } else {
                    schermata = Schermata.Problema("Pagina non aperta", e.message.orEmpty())
                }
            } catch (e: IOException) {
                Log.w("crm", "rete", e)
                // The retry passes nuovoIngresso = true so that it always runs a fresh exchange.
                schermata = Schermata.Problema(
                    "Pagina non aperta",
                    "Non riesco a raggiungere il gestionale: controlla la connessione.",
                    { apriPagina(verso, nuovoIngresso = true) },
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("crm", "imprevisto", e)
                schermata = Schermata.Problema("Pagina non aperta", leggibile(e))
            } finally {
                // This frees the guard on every outcome, so a later call can start a new exchange.
                scambioInCorso = false
            }
        }
    }

}
