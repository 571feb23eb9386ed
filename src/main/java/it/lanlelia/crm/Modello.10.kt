/*
 * Android ViewModel that drives the app's screens: it opens pages from notification links, reopens
 * a page after an unlock, wipes the saved login and signs requests coming from a page with the
 * fingerprint. Page requests go through firmaPerLaPagina, which signs inside viewModelScope and
 * hands the callback either a response or an error string. The fields occupato, salvato, schermata
 * and ultimoIngresso are shared state that apriDaNotifica, sbloccoDallaPagina and dimentica read
 * and reset.
 */
package it.lanlelia.crm

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class Modello(application: Application) : AndroidViewModel(application) {
    /**
     * Volatile, so every thread reads the latest value; while it is true, no page is opened from a
     * notification or after an unlock.
     */
    @Volatile
    private var occupato = false

    /** Pagina chiesta da una notifica quando non c'è ancora un accesso salvato. */
    private var paginaInAttesa: String? = null

    /**
     * 0L means there is no current entry; both the unlock path and dimentica reset it to this
     * value.
     */
    private var ultimoIngresso = 0L

    private val archivio = Archivio(application)

    private val pagine = Pagine(application)

    private fun firmaPerLaPagina(richiesta: Ponte.Richiesta, rispondi: (String) -> Unit) {
        // getValue throws before the coroutine starts if scopo has no entry in SCOPI, and in that
        // case rispondi is never called.
        val (titolo, sottotitolo) = Ponte.SCOPI.getValue(richiesta.scopo)
        viewModelScope.launch {
            // Every outcome except cancellation becomes a string, so rispondi runs once unless the
            // coroutine is cancelled.
            val esito = try {
                Ponte.risposta(firmatore(titolo, sottotitolo).firma(richiesta.messaggio))
            } catch (_: Annullata) {
                Ponte.errore("Verifica annullata: riprova.")
            } catch (ce: CancellationException) {
                // Non inghiottirla: la cancellazione deve propagarsi.
                throw ce
            } catch (e: Exception) {
                Log.w("crm", "firma per la pagina", e)
                Ponte.errore(leggibile(e))
            }
            rispondi(esito)
        }
    }

    /**
     * Apre una pagina su tocco di una notifica.
     */
    fun apriDaNotifica(link: String) {
        // A link with no readable path is dropped without any feedback.
        val percorso = Indirizzi.percorso(link) ?: return
        if (occupato) return

        val s = salvato
        if (s == null) {
            // Nessun accesso salvato: la pagina resta in attesa.
            paginaInAttesa = percorso

            return
        }

        apriPagina(percorso)
    }

    /**
     * Dopo lo sblocco chiesto da una pagina: riapre la pagina indicata (o il
     * timbro), altrimenti azzera l'ultimo ingresso.
     */
    private fun sbloccoDallaPagina(prossima: String) {
        // For example, an unreadable prossima falls back to "/timbra".
        val percorso = Indirizzi.percorso(prossima) ?: "/timbra"

        // The page is reopened only if a page screen is already showing and nothing is busy;
        // otherwise only ultimoIngresso is cleared.
        if (schermata is Schermata.Pagina && !occupato) {
            apriPagina(percorso, nuovoIngresso = true)

            return
        }

        ultimoIngresso = 0L
    }

    /** Chiude la pagina e torna alla home. */
    fun chiudiPagina() {
        schermata = Schermata.Home

        aggiorna()
    }

    /**
     * The stored pages, the reminders and the archive are cleared first, then the in-memory
     * fields, so the screen ends on the welcome view with messaggio.
     */
    private fun dimentica(messaggio: String) {
        pagine.svuota()
        Promemoria.ferma(contesto)
        ultimoIngresso = 0L
        archivio.dimentica()
        tagGiaAperto = false

        salvato = null
        stato = null
        elencoTag = null
        faseTag = FaseTag.Elenco
        scheda = 0
        schermata = Schermata.Benvenuto(messaggio)
    }

    /** Messaggio generico per un errore imprevisto. */
    internal fun imprevisto(e: Exception): String =
        "Qualcosa non è andato (${e.javaClass.simpleName}). " +
            "Riprova; se succede ancora, avvisa l'ufficio."

    /**
     * Testo da mostrare per un errore: il messaggio proprio per gli errori noti,
     * altrimenti quello generico.
     */
    internal fun leggibile(e: Exception): String = when (e) {
        is ChiaveInvalidata, is ImprontaNonRiuscita, is DatoNonValido -> e.message ?: imprevisto(e)
        else -> imprevisto(e)
    }

    /**
     * Firma con l'impronta, mostrando titolo e sottotitolo; l'attività serve solo
     * se il suo stato non è già stato salvato.
     */
    internal fun firmatore(titolo: String, sottotitolo: String?): Firmatore = object : Firmatore {
        // The activity is passed as a lambda, so firmaConImpronta reads attivita when it calls the
        // lambda rather than when firmatore is built.
        override suspend fun firma(messaggio: String): String =
            firmaConImpronta(
                impronta,
                { attivita?.takeUnless { it.supportFragmentManager.isStateSaved }?.impronta },
                titolo,
                sottotitolo,
                messaggio
            )
    }
}
