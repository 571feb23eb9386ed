package it.lanlelia.crm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Il contenuto di una riga dell'elenco: la carta del tag alla posizione data. */
internal class ElencoTagContenuto(

    private val items: List<TagRegistrato>,
) {
    /**
     * index must lie within items, or items[index] throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        CartaTag(tag = items[index])
    }
}
