package it.lanlelia.crm

/** Il testo dell'informativa con la sua versione. */
data class Informativa(
    val versione: String,
    val testo: String,
    val raccolte: List<String>,
)
