package it.lanlelia.crm

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * I promemoria: [LavoroPromemoria] gira con WorkManager, legge gli avvisi del gestionale e li
 * mostra come notifiche; il tocco su una notifica riapre l'app sulla pagina dell'avviso.
 */
object Promemoria {
    private const val LAVORO = "promemoria"
    private const val LAVORO_SUBITO = "promemoria-subito"
    private const val CANALE = "avvisi"
    private const val SCOLLEGATO = 1
    const val APRI_PAGINA = "it.lanlelia.crm.APRI_PAGINA"

    private fun preferenze(ctx: Context) = ctx.getSharedPreferences("promemoria", Context.MODE_PRIVATE)

    /** Il lavoro periodico, uno solo anche se chiesto più volte. */
    fun programma(ctx: Context) {
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            LAVORO, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<LavoroPromemoria>(15, TimeUnit.MINUTES).build(),
        )
    }

    /** Un giro adesso, per esempio dopo un aggiornamento. */
    fun subito(ctx: Context) {
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            LAVORO_SUBITO, ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<LavoroPromemoria>().build(),
        )
    }

    fun ferma(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(LAVORO)
        WorkManager.getInstance(ctx).cancelUniqueWork(LAVORO_SUBITO)
    }

    /** Le notifiche si possono mostrare: permesso dato (Android 13 e oltre) e non spente. */
    fun permesso(ctx: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /** Il segreto di questa installazione: solo le notifiche dell'app lo portano con sé. */
    fun segno(ctx: Context): String {
        val p = preferenze(ctx)
        p.getString("segno", null)?.let { return it }
        val nuovo = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        p.edit().putString("segno", nuovo).apply()
        return nuovo
    }

    private fun notifica(ctx: Context, titolo: String, testo: String) =
        NotificationCompat.Builder(ctx, CANALE)
            .setSmallIcon(R.drawable.icona_segno)
            .setContentTitle(titolo)
            .setContentText(testo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(testo))
            .setAutoCancel(true)

    private fun gestore(ctx: Context): NotificationManagerCompat? {
        if (!permesso(ctx)) return null
        val g = NotificationManagerCompat.from(ctx)
        g.createNotificationChannel(
            NotificationChannelCompat.Builder(CANALE, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Avvisi").build(),
        )
        return g
    }

    /** Mostra gli avvisi attivi non ancora mostrati e toglie quelli che non lo sono più. */
    @Suppress("MissingPermission")
    fun mostra(ctx: Context, avvisi: Avvisi, adesso: Long) {
        val g = gestore(ctx) ?: return
        val p = preferenze(ctx)
        val mostrati = p.getStringSet("mostrati", emptySet()).orEmpty()
        val scelta = Notifiche.scegli(avvisi.avvisi, mostrati, adesso)
        val segno = segno(ctx)
        scelta.togli.forEach { g.cancel(Notifiche.numero(it)) }
        for (a in scelta.mostra) {
            val tocco = Intent(ctx, Principale::class.java).setAction(APRI_PAGINA)
                .putExtra("link", a.link).putExtra("segno", segno)
            val n = notifica(ctx, a.titolo, a.testo)
                .setSubText(avvisi.tipi[a.tipo])
                .setContentIntent(
                    PendingIntent.getActivity(
                        ctx, Notifiche.numero(a.id), tocco,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
            g.notify(Notifiche.numero(a.id), n.build())
        }
        p.edit().putStringSet("mostrati", mostrati - scelta.togli + scelta.mostra.map { it.id }).apply()
    }

    /** Avvisa che il gestionale ha scollegato questo telefono. */
    @Suppress("MissingPermission")
    fun scollegato(ctx: Context) {
        val g = gestore(ctx) ?: return
        g.notify(
            SCOLLEGATO,
            notifica(ctx, "Telefono scollegato", "Il gestionale ha scollegato questo telefono: per timbrare di nuovo chiedi all'ufficio un nuovo QR.").build(),
        )
    }

    fun togliScollegato(ctx: Context) {
        NotificationManagerCompat.from(ctx).cancel(SCOLLEGATO)
    }
}
