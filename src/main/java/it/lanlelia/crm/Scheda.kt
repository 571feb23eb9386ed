/*
 * Immutable record of five strings, compared and copied field by field.
 */
package it.lanlelia.crm

data class Scheda(
    val id: String,
    val titolo: String,
    val testo: String,
    val tono: String,
    val link: String,
)
