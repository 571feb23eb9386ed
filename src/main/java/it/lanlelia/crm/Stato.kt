package it.lanlelia.crm

/**
 * The trailing fields have defaults, so callers may leave them out. Equality compares every field.
 */
data class Stato(
    val utente: Utente,
    val azienda: String,
    val oggi: Oggi,

    val azioni: List<String>,

    // True se non c'è ancora un tag.
    val senzaTag: Boolean,

    val posizione: PosizioneRichiesta?,

    val sfida: String,
    val apkDisponibile: String? = null,
    val informativa: Informativa? = null,
    val schede: List<Scheda> = emptyList(),
    val pagine: String? = null,
) {
    /** Le righe di sola lettura della scheda: etichetta e valore, solo quelle che ci sono. */
    val dati: List<Pair<String, String>>
        get() = listOfNotNull(
            "Persona" to "${utente.nome} ${utente.cognome}".trim(),
            azienda.takeUnless { it.isBlank() }?.let { "Azienda" to it },
            "Giorno" to Testi.giorno(oggi.data),
            oggi.timbrature.lastOrNull()?.let { t ->
                "Ultima timbratura" to listOfNotNull(Testi.dataOra("${oggi.data}T${t.ora}"), Testi.origine(t.origine))
                    .joinToString(", ")
            },
            if (senzaTag) "Tag delle timbrature" to "Non ancora installato" else null,
        )
}
