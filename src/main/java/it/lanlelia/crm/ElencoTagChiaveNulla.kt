/*
 * Ignores its argument and always returns null, whatever item is passed.
 */
package it.lanlelia.crm

internal object ElencoTagChiaveNulla : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any?
    {
        return null
    }
}
