package it.lanlelia.crm

/**
 * The trailing fields have defaults, so callers may leave them out. Equality compares every field.
 */
data class Stato(
    val utente: Utente,
    val azienda: String,
    val oggi: Oggi,

    val azioni: List<String>,

    // True se non c'è ancora un tag.
    val senzaTag: Boolean,

    val posizione: PosizioneRichiesta?,

    val sfida: String,
    val apkDisponibile: String? = null,
    val informativa: Informativa? = null,
    val schede: List<Scheda> = emptyList(),
    val pagine: String? = null,
)
