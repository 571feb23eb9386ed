/*
 * Supplies bottom navigation items as row content. Their selection is read from the model's scheda
 * field, where 0 is the first tab and 1 is the second.
 */
package it.lanlelia.crm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Label
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Le due schede in basso; la seconda carica i tag quando viene scelta. */
internal class HomeBarra(private val m: Modello) {
    @Composable
    operator fun RowScope.invoke() {
        NavigationBarItem(
            selected = m.scheda == 0,
            onClick = remember(m) { { m.scheda = 0 } },
            icon = { Icon(Icons.Rounded.Home, contentDescription = null) },
            label = { Text("Notifiche") },
        )
        NavigationBarItem(
            selected = m.scheda == 1,
            onClick = remember(m) {
                {
                    // The tab switches first. The tag load then runs on every tap, even when this
                    // tab is already selected.
                    m.scheda = 1
                    m.caricaTag()
                }
            },
            icon = { Icon(Icons.Rounded.Label, contentDescription = null) },
            label = { Text("Stati") },
        )
    }
}
