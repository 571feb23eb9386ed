package it.lanlelia.crm

/**
 * L'indirizzo del modello e i tag registrati.
 */
data class ElencoTag(
    val urlModello: String,
    val tag: List<TagRegistrato>,
)
