/*
 * Adapts a per-tag key function to index lookups; an out-of-range index throws.
 */
package it.lanlelia.crm

internal class ElencoTagChiaveItems(

    private val key: (TagRegistrato) -> Any,

    private val items: List<TagRegistrato>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any
    {
        return key(items[index])
    }
}
