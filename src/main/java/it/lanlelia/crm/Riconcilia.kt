package it.lanlelia.crm

/** Dopo una risposta persa: la timbratura è arrivata lo stesso? */
object Riconcilia {
    /**
     * La prima timbratura di [oggi] oltre le [righePrima] che c'erano prima dell'invio e del
     * [tipo] atteso, o null se non è arrivata.
     */
    fun arrivata(righePrima: Int, tipo: String?, oggi: Oggi): TimbraturaOggi? =
        oggi.timbrature.drop(righePrima).firstOrNull { it.tipo == tipo }
}
