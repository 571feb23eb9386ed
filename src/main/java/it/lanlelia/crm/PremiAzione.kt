/*
 * A click handler that passes its fixed action code to modello.premi.
 */
package it.lanlelia.crm

internal class PremiAzione(private val modello: Modello, private val azione: String) :
    Function0<Unit> {

    override fun invoke() {
        modello.premi(azione)
    }
}
