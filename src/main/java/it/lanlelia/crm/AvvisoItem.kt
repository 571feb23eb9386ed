/*
 * Shows the current notice text in a card with an OK button that dismisses the card. The card is a
 * polite live region, so TalkBack reads new text when it appears.
 */
package it.lanlelia.crm

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun AvvisoItem(testo: String, modello: Modello) {
    // SchedaTimbra adds this item only while modello.avviso is non-null. OK sets that field to
    // null, which takes the card out of the list.
    Riquadro(
        colore = MaterialTheme.colorScheme.secondaryContainer,
        coloreContenuto = MaterialTheme.colorScheme.onSecondaryContainer,
        icona = Icons.Default.Info,
        // Il testo lo legge anche TalkBack appena compare.
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        testo = testo,
        azione = {
            TextButton(
                onClick = { modello.avviso = null },
                contentPadding = PaddingValues(0.dp),
            ) { Text("OK") }
        },
    )
}
