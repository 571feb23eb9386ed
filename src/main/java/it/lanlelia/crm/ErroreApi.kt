package it.lanlelia.crm

/**
 * Una risposta non buona del CRM. Tiene anche lo stato e il codice che il
 * server mette dentro l'errore; uno stato 401 vuol dire che il dispositivo
 * è stato revocato.
 */
class ErroreApi(val stato: Int, val codice: String?, messaggio: String) : Exception(messaggio) {
    /**
     * Only the status decides revocation; the server's codice plays no part.
     */
    val revocato: Boolean get() = stato == 401
}
