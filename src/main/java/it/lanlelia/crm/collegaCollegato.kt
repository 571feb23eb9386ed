package it.lanlelia.crm

/**
 * Collega il dispositivo all'origine di [collegamento] usando il suo codice,
 * una nuova chiave e il [nome] indicato.
 */
suspend fun collegaCollegato(collegamento: Collegamento, nome: String): Collegato {
    // Builds a new Api for this origin; Chiave.crea() runs on every call.
    val api = Api(collegamento.origine)
    return api.collega(
        collegamento.codice,
        Chiave.crea(),
        nome,
        BuildConfig.VERSION_NAME,
    )
}
