package it.lanlelia.crm

/**
 * Le schermate native: quello che l'utente vede.
 */
sealed interface Schermata {
    /**
     * As a data object, each of these screens is one shared instance that compares equal and
     * prints its own name.
     */
    data object Avvio : Schermata

    data object Home : Schermata

    data class Benvenuto(val avviso: String? = null) : Schermata

    /** Inserimento manuale dell'indirizzo e del codice. */
    data class Manuale(
        val indirizzo: String = "",
        val codice: String = "",
        val errore: String? = null,
    ) : Schermata

    /** Connessione all'indirizzo immesso. */
    data class Collego(val dove: String) : Schermata

    data class Conferma(val nome: String, val errore: String? = null) : Schermata

    /** Una pagina del CRM nel contenitore nativo. */
    data class Pagina(val percorso: String, val errore: String? = null) : Schermata

    /** Richiesta di posizione. */
    data class Consenso(
        val posizione: PosizioneRichiesta,
        val poi: String?,
        val avviso: String? = null,
    ) : Schermata

    /** Operazione in corso. */
    data class InCorso(val titolo: String) : Schermata

    data object Impostazioni : Schermata

    data class Fatto(val esito: Esito, val chiudiApp: Boolean) : Schermata

    /**
     * The riprova lambda is part of the generated equals, and lambdas compare by identity, so two
     * otherwise identical problems built with separate retry actions are never equal.
     */
    data class Problema(
        val titolo: String,
        val messaggio: String,
        val riprova: (() -> Unit)? = null,
        /** Il rimedio è ricollegare invece di ritentare. */
        val ricollega: Boolean = false,
    ) : Schermata
}
