/*
 * Turns a key function on items into one on indices, reading items[index].
 */
package it.lanlelia.crm

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
