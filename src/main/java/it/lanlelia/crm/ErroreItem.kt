/*
 * Shows the message as a list item through RiquadroErrore.
 */
package it.lanlelia.crm

import androidx.compose.runtime.Composable

@Composable
internal fun ErroreItem(messaggio: String) {
    RiquadroErrore(messaggio)
}
