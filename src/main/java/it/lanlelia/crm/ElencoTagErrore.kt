/*
 * A lazy-list item that shows the error message given at construction through RiquadroErrore.
 */
package it.lanlelia.crm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ElencoTagErrore(

    private val messaggio: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        RiquadroErrore(messaggio = messaggio)
    }
}
