package it.lanlelia.crm

/**
 * La richiesta della posizione all'inizio della pausa: se il gestionale la chiede, la risposta
 * data (null finché non si risponde) e l'informativa, con la sua versione, a cui si risponde.
 */
data class PosizioneRichiesta(
    val richiesta: Boolean,
    val consenso: Boolean?,
    val versione: String,
    val testo: String,
)
