/*
 * Shows the NFC prompt for modello.nfc and modello.tagGiaAperto. Its button opens the system NFC
 * settings screen.
 */
package it.lanlelia.crm

import android.content.Context
import android.content.Intent
import android.provider.Settings

import androidx.compose.runtime.Composable

@Composable
internal fun NfcItem(modello: Modello, contesto: Context) {
    InvitoTag(
        stato = modello.nfc,
        giàAvvicinato = modello.tagGiaAperto,
        onImpostazioni = { contesto.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) },
    )
}
