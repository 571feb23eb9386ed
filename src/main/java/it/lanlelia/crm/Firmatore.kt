package it.lanlelia.crm

/**
 * Chi firma i messaggi del server.
 */
interface Firmatore {
    /** La firma del messaggio. */
    suspend fun firma(messaggio: String): String
}
