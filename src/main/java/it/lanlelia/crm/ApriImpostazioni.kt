/*
 * Wraps the model's open-settings action as a no-argument function.
 */
package it.lanlelia.crm

internal class ApriImpostazioni(private val modello: Modello) : () -> Unit {
    override fun invoke() {
        modello.apriImpostazioni()
    }
}
