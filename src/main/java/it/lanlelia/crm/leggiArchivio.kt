/*
 * Suspending read of modello.archivio; a null result is treated as nothing saved.
 */
package it.lanlelia.crm

suspend fun leggiArchivio(modello: Modello): Archivio.Salvato? = modello.archivio.leggi()
