/*
 * Lists the saved connection details as four labelled rows with dividers between them. Every row
 * is read from the saved record or the build configuration.
 */
package it.lanlelia.crm

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Le informazioni elencate. */
internal class ImpostazioniVoci(private val s: Archivio.Salvato) {
    @Composable
    operator fun ColumnScope.invoke() {
        val strumento =
            listOfNotNull(s.azienda.takeUnless { it.isBlank() }, s.origine.substringAfter("://"))
                .joinToString("\n")
        Voce("Gestionale collegato", strumento)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // trim removes the stray space when the first or last name is empty.
        Voce("Persona", "${s.utente.nome} ${s.utente.cognome}".trim())
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Voce("Questo telefono", s.nomeTelefono)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // The version name is fixed at build time.
        Voce("Versione dell'app", BuildConfig.VERSION_NAME)
    }
}
