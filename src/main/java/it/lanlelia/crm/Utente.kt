package it.lanlelia.crm

/**
 * Un utente del gestionale.
 */
data class Utente(
    val nome: String,
    val cognome: String,
    val gestisceTag: Boolean,
    val dipendente: Boolean,
)
