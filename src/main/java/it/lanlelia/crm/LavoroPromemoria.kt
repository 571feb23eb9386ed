/*
 * Background WorkManager job that loads the saved connection, fetches its notices from the API and
 * shows them as reminders stamped with the current time. Storage and network run on the IO
 * dispatcher. Every outcome it catches, including errors, ends as success, so WorkManager never
 * retries on those.
 */
package it.lanlelia.crm

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LavoroPromemoria(contesto: Context, parametri: WorkerParameters) :
    CoroutineWorker(contesto, parametri) {

    override suspend fun doWork(): ListenableWorker.Result {
        val contesto = applicationContext
        // Without a saved connection there is nothing to fetch, so the job ends at once without
        // any network call.
        val salvato = withContext(Dispatchers.IO) { Archivio(contesto).leggi() } ?: return ListenableWorker.Result.success()

        return try {
            val avvisi = withContext(Dispatchers.IO) { Api(salvato.origine, salvato.token).avvisi() }
            Promemoria.mostra(contesto, avvisi, System.currentTimeMillis())
            ListenableWorker.Result.success()
        } catch (e: ErroreApi) {
            // accesso revocato: si fermano i promemoria e si segnala lo scollegamento
            if (e.revocato) {
                Promemoria.ferma(contesto)
                Promemoria.scollegato(contesto)
            }
            // Non-revoked API errors are ignored; only revocation stops reminders.
            ListenableWorker.Result.success()
        } catch (e: IOException) {
            // Network failures are just logged.
            Log.w(TAG, "promemoria: rete", e)
            ListenableWorker.Result.success()
        }
    }
}
