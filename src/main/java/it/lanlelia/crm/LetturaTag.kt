package it.lanlelia.crm

/** Esito della lettura di un tag. */
sealed interface LetturaTag {
    /** Il tag ha fornito [picc] e [cmac]. */
    data class Valido(val picc: String, val cmac: String) : LetturaTag

    /** Tag non riconosciuto. */
    data object Estraneo : LetturaTag

    /** Tag ancora da programmare. */
    data object DaProgrammare : LetturaTag
}
