package it.lanlelia.crm

/**
 * La risposta a un'entrata.
 */
data class Esito(
    val tipo: String,
    val etichetta: String,
    val ora: String,
    val anomalia: String?,
    val messaggio: String,
    val prova: Boolean,
)
