/*
 * A lazy-list item that draws an outlined, full-width button labelled "Leggi un tag"; pressing it
 * calls leggiUnTag on the held Modello.
 */
package it.lanlelia.crm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ElencoTagPulsanteLeggi(

    private val modello: Modello,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        OutlinedButton(
            onClick = modello::leggiUnTag,
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) { Text("Leggi un tag") }
    }
}
