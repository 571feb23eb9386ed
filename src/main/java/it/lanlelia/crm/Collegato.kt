package it.lanlelia.crm

/**
 * Il collegamento andato a buon fine.
 */
data class Collegato(
    val token: String,
    val dispositivo: Int,
    val utente: Utente,
    val azienda: String,
)
