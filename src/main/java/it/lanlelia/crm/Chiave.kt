package it.lanlelia.crm

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.io.encoding.Base64

/** Operazioni con la chiave del telefono. */
object Chiave {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "crm-app-firma"
    private const val ALIAS_TOKEN = "crm-app-token"

    /**
     * Keep this in step with the authenticators allowed on the key in crea, or the prompt could
     * offer a method the key won't accept.
     */
    val autenticazioni: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // impronta oppure blocco schermo del telefono
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_STRONG // solo impronta
        }

    /**
     * The Android keystore takes no password, but it must be loaded before use.
     */
    private fun keystore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    /**
     * Dice cosa manca al telefono per poter usare la chiave, oppure null se non manca niente.
     */
    fun cosaManca(context: Context): String? = when (
        BiometricManager.from(context).canAuthenticate(autenticazioni)
    ) {
        BiometricManager.BIOMETRIC_SUCCESS -> null
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            "Per usare l'app il telefono deve avere un blocco schermo (PIN, sequenza o impronta). Impostalo nelle impostazioni del telefono e riprova."
        } else {
            "Per usare l'app serve un'impronta registrata nel telefono. Aggiungila nelle impostazioni (Sicurezza › Impronta) e riprova."
        }
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "Questo telefono non ha un lettore d'impronte utilizzabile: l'app firma ogni timbratura con l'impronta, quindi qui non può funzionare."
        BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED ->
            "Il telefono chiede un aggiornamento di sicurezza prima di usare l'impronta: installalo e riprova."
        else -> null
    }

    /**
     * Crea — o sostituisce — la chiave del telefono.
     *
     * La chiave privata resta nel Keystore: viene restituita solo la sua versione
     * pubblica, in Base64.
     */
    fun crea(): String {
        val ks = keystore()
        // Any old pair is deleted first, so the public key sent earlier stops verifying new
        // signatures.
        if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)

        val parametri = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))  // P-256
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true) // ogni uso della chiave richiede l'autenticazione
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A timeout of 0 means every signature needs a fresh unlock, by strong biometric or
            // screen lock.
            parametri.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
        } else {
            // -1 means per-operation authentication. The Signature must be unlocked through the
            // prompt for each use.
            parametri.setUserAuthenticationValidityDurationSeconds(-1) // autenticazione a ogni firma
        }

        val generatore = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        generatore.initialize(parametri.build())
        val chiavePubblica = generatore.generateKeyPair().public.encoded
        // For P-256 the encoded key is 91 bytes, which gives 124 Base64 characters.
        return Base64.encode(chiavePubblica) // X.509
    }

    /**
     * Prepara la firma da sbloccare con il riconoscimento di Android.
     *
     * Lancia ChiaveInvalidata se la chiave non c'è o non vale più.
     */
    fun firmaDaSbloccare(): Signature {
        // A missing alias makes getKey return null, which ends up here too.
        val chiave = keystore().getKey(ALIAS, null) as? PrivateKey ?: throw ChiaveInvalidata()
        try {
            // After changes to fingerprints or the screen lock, initSign reports the key as
            // permanently invalidated.
            return Signature.getInstance("SHA256withECDSA").apply { initSign(chiave) }
        } catch (e: KeyPermanentlyInvalidatedException) {
            throw ChiaveInvalidata()
        }
    }

    /**
     * Only the signing key is removed. The token key stays.
     */
    fun elimina() {
        val ks = keystore()
        if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
    }

    // Chiave AES per il token: non richiede l'autenticazione dell'utente.
    private fun chiaveToken(): SecretKey {
        val ks = keystore()
        (ks.getKey(ALIAS_TOKEN, null) as? SecretKey)?.let { return it }

        val generatore = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generatore.init(
            KeyGenParameterSpec.Builder(ALIAS_TOKEN, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generatore.generateKey()
    }

    // AES-GCM: in Base64 l'IV (12 byte) seguito dai dati cifrati.
    fun cifra(testo: String): String {
        val cifra = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the keystore picks a fresh random one on each call. It is read back
        // from cifra.iv.
        cifra.init(Cipher.ENCRYPT_MODE, chiaveToken())
        val dati = cifra.doFinal(testo.toByteArray(Charsets.UTF_8))
        // A 10-byte text gives 12 IV + 10 + 16 tag = 38 bytes, which is 52 Base64 characters.
        return Base64.encode(cifra.iv + dati)
    }

    fun decifra(cifrato: String): String? = try {
        val tutto = Base64.decode(cifrato)
        val cifra = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the tag length in bits. The first 12 bytes are the IV.
        cifra.init(Cipher.DECRYPT_MODE, chiaveToken(), GCMParameterSpec(128, tutto, 0, 12))
        String(cifra.doFinal(tutto, 12, tutto.size - 12), Charsets.UTF_8)
    } catch (e: Exception) {
        // This covers bad Base64, input shorter than 12 bytes, and a failed tag check, for example
        // after a new token key.
        null // dato illeggibile o non decifrabile
    }
}
