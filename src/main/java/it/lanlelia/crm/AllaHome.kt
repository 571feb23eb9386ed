/*
 * Wraps the model's return-home action as a no-argument function.
 */
package it.lanlelia.crm

internal class AllaHome(private val modello: Modello) : () -> Unit {
    override fun invoke() {
        modello.allaHome()
    }
}
