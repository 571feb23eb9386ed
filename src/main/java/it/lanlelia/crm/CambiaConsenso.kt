/*
 * Wraps the model's change-consent action as a no-argument function.
 */
package it.lanlelia.crm

internal class CambiaConsenso(private val modello: Modello) : () -> Unit {
    override fun invoke() {
        modello.cambiaConsenso()
    }
}
