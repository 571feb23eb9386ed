package it.lanlelia.crm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Legge un campo stringa di un oggetto JSON, con `null` esplicito assente. */
fun JSONObject.testo(chiave: String): String? = if (isNull(chiave)) null else optString(chiave)

/** Estrae gli oggetti da un array JSON, ignorando voci non oggetto. */
fun JSONArray?.oggetti(): List<JSONObject> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { optJSONObject(it) }

/** Estrae le stringhe da un array JSON, ignorando i `null`. */
fun JSONArray?.testi(): List<String> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { if (isNull(it)) null else optString(it) }

/**
 * Scrittura firmata verso il sito: prova con la sfida gia nota; se il sito
 * risponde con codice di errore `firma` la richiede di nuovo e ripete una volta sola.
 */
suspend fun <T> scritturaFirmata(
    firmatore: Firmatore,
    sfida: String?,
    nuovaSfida: () -> String,
    messaggio: (sfida: String) -> String,
    invia: (sfida: String, firma: String) -> T,
): T {
    // With no known challenge, one is fetched first. Network calls run on the IO dispatcher, while
    // signing stays on the caller's context.
    var attuale = sfida ?: withContext(Dispatchers.IO) { nuovaSfida() }
    return try {
        val firma = firmatore.firma(messaggio(attuale))
        withContext(Dispatchers.IO) { invia(attuale, firma) }
    } catch (e: ErroreApi) {
        // Only a `firma` error triggers the retry. The second attempt is outside the try, so any
        // error it raises reaches the caller.
        if (e.codice != "firma") throw e
        attuale = withContext(Dispatchers.IO) { nuovaSfida() }
        val firma = firmatore.firma(messaggio(attuale))
        withContext(Dispatchers.IO) { invia(attuale, firma) }
    }
}
