/*
 * Shows a card announcing a newer app version. Its button opens the download path on the saved
 * server origin with ACTION_VIEW, so the download happens outside the app. The button reads
 * modello.salvato when it is pressed, not when the card is drawn.
 */
package it.lanlelia.crm

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun AggiornamentoItem(nuova: String, modello: Modello, contesto: Context) {
    Riquadro(
        colore = MaterialTheme.colorScheme.secondaryContainer,
        coloreContenuto = MaterialTheme.colorScheme.onSecondaryContainer,
        icona = Icons.Default.Info,
        titolo = "C'è l'app nuova: versione $nuova",
        testo = "Scaricala e installala sopra questa: il collegamento resta.",
        azione = {
            TextButton(
                onClick = {
                    modello.salvato?.origine?.let { origine ->
                        runCatching {
                            // runCatching catches the exception thrown when no activity can handle
                            // the view intent, and logs a warning so the app does not crash.
                            contesto.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("$origine/app/scarica"),
                                ),
                            )
                        }.onFailure { Log.w(TAG, "nessun browser per scaricare l'aggiornamento", it) }
                    }
                },
                contentPadding = PaddingValues(0.dp),
            ) { Text("Scarica") }
        },
    )
}
