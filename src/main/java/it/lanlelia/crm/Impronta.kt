package it.lanlelia.crm

import android.os.Build
import androidx.biometric.BiometricPrompt
import java.security.Signature

object Impronta {
    /**
     * Gestisce ciò che conta davvero: se la chiave ha firmato oppure no. Una scansione fallita non
     * viene propagata, perché il prompt resta aperto e chiede una nuova impronta da solo.
     */
    fun callback(attesa: InAttesa<Signature>): BiometricPrompt.AuthenticationCallback =
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(risultato: BiometricPrompt.AuthenticationResult) {
                // A result without a crypto object has no unlocked key to sign with, so it counts
                // as a failure.
                val firma = risultato.cryptoObject?.signature
                if (firma != null) {
                    attesa.completa(firma)
                } else {
                    attesa.fallisci(ImprontaNonRiuscita("Il telefono non ha sbloccato la chiave: riprova."))
                }
            }

            override fun onAuthenticationError(codice: Int, testo: CharSequence) {
                // These three codes become Annullata, so callers can tell a user's cancel from a
                // real error. Other codes keep the system text.
                val annullata = codice == BiometricPrompt.ERROR_USER_CANCELED ||
                    codice == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                    codice == BiometricPrompt.ERROR_CANCELED
                attesa.fallisci(if (annullata) Annullata() else ImprontaNonRiuscita(testo.toString()))
            }
        }

    fun info(titolo: String, sottotitolo: String?): BiometricPrompt.PromptInfo {
        val costruttore = BiometricPrompt.PromptInfo.Builder()
            .setTitle(titolo)
        if (sottotitolo != null) costruttore.setSubtitle(sottotitolo)
        costruttore.setAllowedAuthenticators(Chiave.autenticazioni)
        // Sotto l'API 30 si aggiunge il pulsante di rinuncia.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Pressing this button reports ERROR_NEGATIVE_BUTTON, which the callback treats as a
            // cancellation.
            costruttore.setNegativeButtonText("Annulla")
        }
        return costruttore.build()
    }
}
