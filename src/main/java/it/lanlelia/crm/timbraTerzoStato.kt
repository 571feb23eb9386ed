/*
 * Suspending passthrough that returns api.stato() with no extra handling.
 */
package it.lanlelia.crm

suspend fun timbraTerzoStato(api: Api): Stato = api.stato()
