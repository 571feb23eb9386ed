/*
 * Holds two Compose colours, fondo and testo, as one value.
 */
package it.lanlelia.crm

import androidx.compose.ui.graphics.Color

data class Ambra(val fondo: Color, val testo: Color)
