package it.lanlelia.crm

/**
 * Il contenuto di un QR di collegamento: l'origine e il codice.
 */
data class Collegamento(val origine: String, val codice: String)
