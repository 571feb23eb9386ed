/*
 * A function that ignores its argument and always returns null.
 */
package it.lanlelia.crm

private object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = null
}
