/*
 * Hands sessione to firme.sessioneWeb and returns its string as is.
 */
package it.lanlelia.crm

fun codiceSessione(firme: Firme, sessione: String): String = firme.sessioneWeb(sessione)
