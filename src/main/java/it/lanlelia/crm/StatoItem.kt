/*
 * Shows the state card and passes modello.aggiornando to CartaStato.
 */
package it.lanlelia.crm

import androidx.compose.runtime.Composable

@Composable
internal fun StatoItem(stato: Stato, modello: Modello) {
    CartaStato(stato, aggiornando = modello.aggiornando)
}
