/*
 * Suspending passthrough that returns api.stato() with no extra handling.
 */
package it.lanlelia.crm

suspend fun timbraStato(api: Api): Stato = api.stato()
