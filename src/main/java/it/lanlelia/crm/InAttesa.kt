package it.lanlelia.crm

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Una sola richiesta alla volta in attesa di risposta. Aprire, sostituire, completare e far
 * fallire la richiesta corrente passano tutti sotto lo stesso lucchetto.
 */
class InAttesa<T> {

    private var corrente: CompletableDeferred<T>? = null

    /** C'è una richiesta in corso. */
    val aperta: Boolean
        /**
         * A request that is completed but not yet removed counts as closed.
         */
        @Synchronized get() = corrente?.isActive == true

    /** Apre una nuova richiesta; restituisce null se ce n'è già una in corso. */
    @Synchronized
    fun apri(): CompletableDeferred<T>? = run {
        // Only an active request blocks a new one; a completed one still stored is simply
        // replaced.
        if (corrente?.isActive == true) {
            null
        } else {
            CompletableDeferred<T>().also { corrente = it }
        }
    }

    /** Risponde alla richiesta precedente con [alPrecedente], se c'era, e ne apre una nuova. */
    @Synchronized
    fun sostituisci(
        alPrecedente: T,
    ): CompletableDeferred<T> {
        // Completing a request that has already finished does nothing.
        corrente?.complete(alPrecedente)
        val nuova = CompletableDeferred<T>()
        corrente = nuova
        return nuova
    }

    /** Risponde alla richiesta corrente e la toglie. Vero se c'era e ha accettato il valore. */
    @Synchronized
    fun completa(valore: T): Boolean = prendi(null)?.complete(valore) == true

    /**
     * Fa fallire la richiesta corrente con [errore] e la toglie. Se [quella] è indicata, agisce
     * solo se la corrente è proprio [quella].
     */
    @Synchronized
    fun fallisci(
        errore: Throwable,
        quella: CompletableDeferred<T>? = null,
    ): Boolean = prendi(quella)?.completeExceptionally(errore) == true

    /**
     * Toglie e restituisce la richiesta corrente; null se non c'è o se [quella] è indicata e non
     * è la corrente.
     */
    private fun prendi(quella: CompletableDeferred<T>?): CompletableDeferred<T>? {
        val c = corrente ?: return null
        // A caller holding an older request that has since been replaced leaves the current one
        // untouched.
        if (quella != null && c != quella) {
            return null
        }
        corrente = null
        return c
    }

    /**
     * Aspetta la [risposta] per al massimo [massimoMs]. Allo scadere chiama [annulla], fa fallire
     * la propria richiesta con l'errore dato da [scaduta] e lo rilancia; se l'attesa viene
     * annullata chiama [annulla], fa fallire la propria richiesta e rilancia l'annullamento.
     */
    suspend fun aspetta(
        risposta: CompletableDeferred<T>,
        massimoMs: Long,
        annulla: () -> Unit,
        scaduta: () -> Throwable,
    ): T {
        // TimeoutCancellationException is a subclass of CancellationException, so its catch must
        // come first or a timeout would be handled as a plain cancellation.
        try {
            return withTimeout(massimoMs) { risposta.await() }
        } catch (_: TimeoutCancellationException) {
            try {
                annulla()
            } catch (_: Throwable) {
                // un errore nell'annullo non deve coprire la scadenza
            }
            // Built only after annulla, so the thrown error is never replaced by one from the
            // cancel step.
            val errore = scaduta()
            // Passing risposta means a newer request opened meanwhile by sostituisci is not
            // failed.
            fallisci(errore, risposta)
            throw errore
        } catch (errore: CancellationException) {
            try {
                annulla()
            } catch (_: Throwable) {
                // un errore nell'annullo non deve coprire l'annullamento
            }
            fallisci(errore, risposta)
            throw errore
        }
    }
}
