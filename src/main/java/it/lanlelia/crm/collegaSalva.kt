package it.lanlelia.crm

/** Salva nell'archivio il collegamento riuscito. */
suspend fun collegaSalva(modello: Modello, collegamento: Collegamento, collegato: Collegato, nome: String) {
    // Stores collegamento.origine together with collegato and nome in one call.
    modello.archivio.salva(collegamento.origine, collegato, nome)
}
