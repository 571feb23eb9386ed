package it.lanlelia.crm

/**
 * Stato di presenza della giornata, con le timbrature di oggi.
 */
data class Oggi(
    val data: String,
    val stato: String,
    /** Orario di ingresso, se presente; altrimenti null. */
    val dentroDal: String?,
    val timbrature: List<TimbraturaOggi>,
)
