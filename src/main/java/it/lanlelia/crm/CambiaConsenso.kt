package it.lanlelia.crm

/**
 * Callback that only forwards to modello.cambiaConsenso(), for use as onClick.
 */
private class CambiaConsenso(private val modello: Modello) : () -> Unit {
    override fun invoke() {
        modello.cambiaConsenso()
    }
}
