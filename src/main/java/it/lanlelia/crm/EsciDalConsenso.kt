/*
 * Wraps the model's leave-consent action as a no-argument function.
 */
package it.lanlelia.crm

internal class EsciDalConsenso(private val modello: Modello) : () -> Unit {
    override fun invoke() {
        modello.esciDalConsenso()
    }
}
