/*
 * Rereads Stato via api.stato(); Modello runs it on IO after a stamp's network failure.
 */
package it.lanlelia.crm

suspend fun arrivataLoStessoDopoStato(api: Api): Stato = api.stato()
