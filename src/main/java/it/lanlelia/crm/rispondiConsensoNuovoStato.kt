/*
 * Refetches Stato via api.stato() after a consent answer hit a stale version.
 */
package it.lanlelia.crm

suspend fun rispondiConsensoNuovoStato(api: Api): Stato = api.stato()
