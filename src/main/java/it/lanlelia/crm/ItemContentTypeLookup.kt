/*
 * Turns a content-type function on items into one on indices. An index out of range throws.
 */
package it.lanlelia.crm

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
