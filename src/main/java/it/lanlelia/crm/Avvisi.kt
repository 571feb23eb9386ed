package it.lanlelia.crm

/**
 * Gli avvisi da mostrare nell'app.
 * `tipi` traduce ogni `tipo` nell'etichetta da mostrare.
 */
data class Avvisi(
    val tipi: Map<String, String>,
    val avvisi: List<Avviso>,
)
