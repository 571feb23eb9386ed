/*
 * Picks the consent button's label by whether the position already holds an answer.
 */
package it.lanlelia.crm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Il testo del pulsante per il consenso. */
internal class ImpostazioniTestoConsenso(private val p: PosizioneRichiesta) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (p.consenso == null) "Leggi l'informativa e rispondi" else "Rileggi e cambia la risposta",
        )
    }
}
