/*
 * Immutable tag record whose generated equality and hashing compare all five constructor fields;
 * `ultimoUso` may be null.
 */
package it.lanlelia.crm

data class TagRegistrato(
    val id: Int,
    val nome: String,
    val uid: String,
    val attivo: Boolean,
    val ultimoUso: String?
)
