/*
 * Shows the consent screen's text as column content.
 */
package it.lanlelia.crm

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The text comes from the position held by the screen state passed in.
 */
internal class ConsensoTesto(private val s: Schermata.Consenso) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The text has 18 dp of padding on every side and uses the large body style.
        Text(s.posizione.testo, modifier = Modifier.padding(18.dp), style = MaterialTheme.typography.bodyLarge)
    }
}
