/*
 * Maps a list index to the content type of the tag at that index.
 */
package it.lanlelia.crm

internal class ElencoTagTipoItems(

    private val contentType: (TagRegistrato) -> Any?,

    private val items: List<TagRegistrato>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any?
    {
        return contentType(items[index])
    }
}
