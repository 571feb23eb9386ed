/*
 * One notice as plain strings; its tipo is a key into Avvisi.tipi.
 */
package it.lanlelia.crm

data class Avviso(
    val id: String,
    val tipo: String,
    val titolo: String,
    val testo: String,
    val quando: String,
    val scade: String,
    val link: String,
)
