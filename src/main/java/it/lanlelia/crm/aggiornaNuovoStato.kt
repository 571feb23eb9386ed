/*
 * Suspends and returns a fresh Stato straight from api.stato(), unchanged.
 */
package it.lanlelia.crm

suspend fun aggiornaNuovoStato(api: Api): Stato = api.stato()
