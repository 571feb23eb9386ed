package it.lanlelia.crm

import it.lanlelia.crm.nfc.Programmatore

/** Stato dell'operazione su un tag. */
sealed interface FaseTag {
    /** Elenco dei tag. */
    data object Elenco : FaseTag

    /** In attesa di appoggiare un tag da leggere. */
    data object Lettura : FaseTag

    /** Il tag è stato letto: si propone un nome. */
    data class Nome(val proposto: String, val errore: String? = null) : FaseTag

    /** In attesa di appoggiare il tag, con le chiavi da usare. */
    data class Appoggia(val nome: String, val chiavi: ChiaviTag, val errore: String? = null) : FaseTag

    /** Esito della programmazione e chiavi da registrare. */
    data class Registrazione(
        val nome: String,
        val esito: Programmatore.Esito,
        val chiavi: ChiaviTag,
        val errore: String? = null,
    ) : FaseTag

    /** In scrittura sul tag: si mostra a quale passo di programmazione si è arrivati. */
    data class Programmazione(val nome: String, val passo: String, val numero: Int) : FaseTag

    /** Conclusa: il tag è pronto. */
    data class Pronto(val nome: String, val uid: String) : FaseTag

    /** Visualizzazione di ciò che è stato letto dal tag. */
    data class Letto(val titolo: String, val righe: List<Pair<String, String>>, val pronto: Boolean) : FaseTag
}
