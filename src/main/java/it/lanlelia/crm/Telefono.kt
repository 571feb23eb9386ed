package it.lanlelia.crm

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import java.security.Signature
import kotlin.coroutines.resume
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.roundToLong
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Il nome si legge dal dispositivo: quello che l’utente ha dato al telefono, se c’è;
 * altrimenti produttore e modello.
 */
fun nomeDelTelefono(context: Context): String {
    val nome = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
    if (!nome.isNullOrBlank()) return nome.trim()
    val produttore = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
    // This avoids repeating the manufacturer when the model already begins with it.
    return if (Build.MODEL.startsWith(produttore, ignoreCase = true)) Build.MODEL
    else "$produttore ${Build.MODEL}"
}

/**
 * Firma [messaggio] con la chiave sbloccata dall’impronta e restituisce la firma in Base64.
 * Se l’attesa non si apre o il prompt non c’è, lancia [Annullata].
 */
@OptIn(ExperimentalEncodingApi::class)
suspend fun firmaConImpronta(
    attesa: InAttesa<Signature>,
    prompt: () -> BiometricPrompt?,
    titolo: String,
    sottotitolo: String?,
    messaggio: String,
): String {
    // The signature is obtained before the wait opens, so if this throws, no wait is left open.
    val firma = Chiave.firmaDaSbloccare()
    val impronta = attesa.apri() ?: throw Annullata()
    val biometrico = prompt() ?: run {
        // Senza prompt l’attesa appena aperta si chiude con un errore.
        attesa.fallisci(Annullata(), impronta)
        throw Annullata()
    }
    biometrico.authenticate(Impronta.info(titolo, sottotitolo), BiometricPrompt.CryptoObject(firma))
    // Reads the prompt again at cancel time instead of reusing biometrico.
    val annulla = { prompt()?.cancelAuthentication(); Unit }
    val autenticato = attesa.aspetta(impronta, ATTESA_MASSIMA_IMPRONTA_MS, annulla) {
        Annullata()
    }
    autenticato.update(messaggio.toByteArray(Charsets.UTF_8))
    return Base64.encode(autenticato.sign())
}

/** Quanto si aspetta l’impronta prima di mollare. */
internal const val ATTESA_MASSIMA_IMPRONTA_MS = 180_000L

/** Due decimali. */
fun arrotonda(gradi: Double): Double = (gradi * 100).roundToLong() / 100.0

/**
 * Posizione approssimata, o null. Senza permesso si esce subito. Prima l’ultima posizione nota,
 * se recente; se non c’è, la si misura al momento, entro [attesaMs].
 */
suspend fun posizioneArrotondata(context: Context, attesaMs: Long = 6_000L): Coordinate? {
    val coarse = android.Manifest.permission.ACCESS_COARSE_LOCATION
    if (ContextCompat.checkSelfPermission(context, coarse) != PackageManager.PERMISSION_GRANTED) return null

    val lm = context.getSystemService(LocationManager::class.java) ?: return null
    val fornitori = buildList {
        add(LocationManager.NETWORK_PROVIDER)
        // The fused provider exists only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(LocationManager.FUSED_PROVIDER)
        add(LocationManager.GPS_PROVIDER)
    }.filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
    if (fornitori.isEmpty()) return null

    fun converti(l: Location) = Coordinate(arrotonda(l.latitude), arrotonda(l.longitude))

    // La più recente tra le ultime posizioni note, se non ha più di due minuti.
    val memoria = fornitori.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .filter { SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos < 2 * 60_000_000_000L }
        .maxByOrNull { it.elapsedRealtimeNanos }
    if (memoria != null) return converti(memoria)

    // Misura al momento: vale la prima posizione che arriva, senza aspettare gli altri fornitori;
    // se nessun fornitore ne dà una, null.
    return withTimeoutOrNull(attesaMs) {
        suspendCancellableCoroutine<Location?> { cont ->
            var mancano = fornitori.size
            val annullamenti = mutableListOf<() -> Unit>()
            // Every provider reports here exactly once, with a fix or null. The first non-null fix
            // wins and stops the requests still pending. Once the continuation is resumed or
            // cancelled, later reports only lower the count.
            fun arrivata(l: Location?) {
                mancano--
                if (!cont.isActive) return
                when {
                    l != null -> { annullamenti.toList().forEach { it() }; cont.resume(l) }
                    mancano == 0 -> cont.resume(null)   // nessuno ha saputo: si resta senza
                }
            }
            // Registered before any request starts. On timeout it stops the requests still
            // pending.
            cont.invokeOnCancellation { annullamenti.toList().forEach { it() } }
            for (fornitore in fornitori) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val segnale = CancellationSignal()
                        annullamenti += { segnale.cancel() }
                        // Both paths deliver on the main thread, so mancano and arrivata are never
                        // touched concurrently.
                        lm.getCurrentLocation(fornitore, segnale, ContextCompat.getMainExecutor(context)) { arrivata(it) }
                    } else {
                        val ascolta = object : LocationListener {
                            override fun onLocationChanged(l: Location) = arrivata(l)
                            @Deprecated("Solo per Android 9 e precedenti")
                            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                            override fun onProviderEnabled(provider: String) {}
                            override fun onProviderDisabled(provider: String) {}
                        }
                        annullamenti += { lm.removeUpdates(ascolta) }
                        lm.requestSingleUpdate(fornitore, ascolta, Looper.getMainLooper())
                    }
                } catch (_: SecurityException) {
                    // A provider refused by permission counts as one that gave nothing, so mancano
                    // can still reach zero.
                    arrivata(null)
                }
            }
        }
    }?.let(::converti)
}

/** Il pacchetto che ha installato l’app, o null. */
fun installatore(context: Context): String? = runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
    } else {
        @Suppress("DEPRECATION")
        context.packageManager.getInstallerPackageName(context.packageName)
    }
}.getOrNull()

/** Breve vibrazione, con un ritmo per la riuscita e uno per il fallimento. */
fun vibra(context: Context, riuscita: Boolean) {
    val gestore = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        context.getSystemService(Vibrator::class.java)
    } ?: return
    // The values alternate off and on in ms, starting with 0 ms of delay; -1 means no repeat.
    val ritmo = if (riuscita) longArrayOf(0, 60, 80, 120) else longArrayOf(0, 200, 120, 200)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) gestore.vibrate(VibrationEffect.createWaveform(ritmo, -1))
    else @Suppress("DEPRECATION") gestore.vibrate(ritmo, -1)
}
