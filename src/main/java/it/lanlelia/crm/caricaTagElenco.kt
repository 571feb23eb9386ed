/*
 * Suspends and returns the tag list from api.tag(), adding nothing.
 */
package it.lanlelia.crm

suspend fun caricaTagElenco(api: Api): ElencoTag = api.tag()
