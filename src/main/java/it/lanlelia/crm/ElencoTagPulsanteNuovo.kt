/*
 * A lazy-list item that draws a filled, full-width "Nuovo tag" button calling nuovoTag on the held
 * Modello; elenco is only tested for null and never read.
 */
package it.lanlelia.crm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ElencoTagPulsanteNuovo(

    private val modello: Modello,

    private val elenco: ElencoTag?,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Attivo solo quando l'elenco è disponibile
        Button(
            onClick = modello::nuovoTag,
            enabled = elenco != null,
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp),
        ) { Text("Nuovo tag") }
    }
}
