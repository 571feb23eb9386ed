/*
 * Wraps the app's JSON-over-HTTP API. Each public method builds an optional JSON body, sends it
 * through chiama, and maps the JSON reply into result objects. chiama retries a failed GET once.
 * chiamaUnaVolta opens a fresh HttpURLConnection, adds the bearer token when one is set, and turns
 * non-2xx, unparsable or truncated replies into ErroreApi or IOException. The Api methods block
 * the calling thread, while scritturaFirmata signs a challenge with a Firmatore, runs the fetch
 * and send steps on Dispatchers.IO, and retries once with a new challenge on a "firma" error.
 */
package it.lanlelia.crm

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Client della API app v1. */
class Api(origine: String, private val token: String? = null) {

    /**
     * Trailing slashes are trimmed so that "h" and "h/" both become "h/api/app/v1/", and every
     * percorso below is appended without a leading slash.
     */
    private val base = origine.trimEnd('/') + "/api/app/v1/"

    fun collega(codice: String, chiavePubblica: String, nome: String, versioneApp: String): Collegato {
        // token and utente are required, and getString or getJSONObject throws JSONException if
        // either is missing; dispositivo defaults to 0, and azienda to "" when its object is
        // absent.
        val r = chiama(
            "POST", "collega",
            JSONObject()
                .put("codice", codice)
                .put("chiave_pubblica", chiavePubblica)
                .put("nome", nome)
                .put("versione_app", versioneApp)
        )
        return Collegato(
            token = r.getString("token"),
            dispositivo = r.optInt("dispositivo"),
            utente = utente(r.getJSONObject("utente")),
            azienda = r.optJSONObject("azienda")?.testo("nome").orEmpty()
        )
    }

    /**
     * Only "oggi", "utente" and "sfida" are required here; every other block is optional and falls
     * back to null, an empty list or a default.
     */
    fun stato(): Stato {
        val r = chiama("GET", "stato")
        val oggi = r.getJSONObject("oggi")
        val timbrature = oggi.optJSONArray("timbrature").oggetti().map {
            TimbraturaOggi(
                it.testo("tipo").orEmpty(), it.testo("etichetta").orEmpty(),
                it.testo("ora").orEmpty(), it.testo("origine"), it.testo("anomalia")
            )
        }
        val pos = r.optJSONObject("posizione")
        val gestionale = r.optJSONObject("gestionale")
        // apkDisponibile is gestionale.versione only when gestionale.apk is true, otherwise null;
        // if apk is true but versione is missing or null, testo still yields null.
        return Stato(
            utente = utente(r.getJSONObject("utente")),
            azienda = r.optJSONObject("azienda")?.testo("nome").orEmpty(),
            oggi = Oggi(
                data = oggi.testo("data").orEmpty(),
                stato = oggi.testo("stato") ?: "fuori",
                dentroDal = oggi.testo("dentro_dal"),
                timbrature = timbrature
            ),
            azioni = r.optJSONArray("azioni").testi(),
            senzaTag = r.optBoolean("senza_tag"),
            posizione = pos?.let {
                // consenso becomes null when the key is missing or JSON null, because isNull
                // covers both, and is a Boolean otherwise.
                PosizioneRichiesta(
                    richiesta = it.optBoolean("richiesta"),
                    consenso = if (it.isNull("consenso")) null else it.optBoolean("consenso"),
                    versione = it.testo("versione").orEmpty(),
                    testo = it.testo("testo").orEmpty()
                )
            },
            sfida = r.getString("sfida"),
            apkDisponibile = if (gestionale?.optBoolean("apk") == true) gestionale.testo("versione") else null,
            informativa = r.optJSONObject("informativa")?.let {
                Informativa(
                    versione = it.testo("versione").orEmpty(),
                    testo = it.testo("testo").orEmpty(),
                    raccolte = it.optJSONArray("raccolte").testi()
                )
            },
            schede = r.optJSONArray("schede").oggetti().mapNotNull {
                // A scheda whose link Indirizzi.percorso rejects with null is dropped rather than
                // kept without a link; tono falls back to "info".
                val link = Indirizzi.percorso(it.testo("link")) ?: return@mapNotNull null
                Scheda(
                    id = it.testo("id").orEmpty(), titolo = it.testo("titolo").orEmpty(),
                    testo = it.testo("testo").orEmpty(), tono = it.testo("tono") ?: "info",
                    link = link
                )
            },
            pagine = Indirizzi.percorso(r.testo("pagine"))
        )
    }

    /** Avvisi al personale. */
    fun avvisi(): Avvisi {
        val r = chiama("GET", "avvisi")
        // Every key of "tipi" is mapped to its value through optString, so non-string values
        // arrive as their text form; a missing object gives an empty map.
        val tipi = r.optJSONObject("tipi")?.let { o ->
            o.keys().asSequence().associateWith { o.optString(it) }
        } ?: emptyMap()
        val avvisi = r.optJSONArray("avvisi").oggetti().mapNotNull {
            // Un avviso senza link valido o senza id va scartato del tutto.
            val link = Indirizzi.percorso(it.testo("link")) ?: return@mapNotNull null
            Avviso(
                id = it.testo("id") ?: return@mapNotNull null,
                tipo = it.testo("tipo").orEmpty(),
                titolo = it.testo("titolo").orEmpty(),
                testo = it.testo("testo").orEmpty(),
                quando = it.testo("quando").orEmpty(),
                scade = it.testo("scade").orEmpty(),
                link = link
            )
        }
        return Avvisi(tipi, avvisi)
    }

    /** Ottiene una sfida da firmare. */
    fun sfida(): String = chiama("GET", "sfida").getString("sfida")

    fun timbra(
        tipo: String, picc: String, cmac: String, posizione: Coordinate?,
        sfida: String, firma: String
    ): Esito {
        // JSONObject.NULL is used because put with a null value would remove the key, whereas this
        // way "posizione" is always sent, as null when there are no coordinates.
        val pos = posizione?.let { JSONObject().put("lat", it.lat).put("lon", it.lon) }
        val r = chiama(
            "POST", "timbra",
            JSONObject()
                .put("tipo", tipo).put("picc", picc).put("cmac", cmac)
                .put("posizione", pos ?: JSONObject.NULL)
                .put("sfida", sfida).put("firma", firma)
        )
        // Fields from the reply win; a reply without "tipo" echoes the requested tipo, and a
        // missing messaggio uses the fixed confirmation text.
        return Esito(
            tipo = r.testo("tipo") ?: tipo,
            etichetta = r.testo("etichetta").orEmpty(),
            ora = r.testo("ora").orEmpty(),
            anomalia = r.testo("anomalia"),
            messaggio = r.testo("messaggio") ?: "Timbratura registrata.",
            prova = r.optBoolean("prova")
        )
    }

    /**
     * The reply body is discarded, so only a thrown ErroreApi or IOException tells the caller that
     * the request failed.
     */
    fun consenso(risposta: Boolean, versione: String, sfida: String, firma: String) {
        chiama(
            "POST", "consenso-posizione",
            JSONObject().put("risposta", risposta).put("versione", versione)
                .put("sfida", sfida).put("firma", firma)
        )
    }

    fun tag(): ElencoTag {
        val r = chiama("GET", "tag")
        return ElencoTag(
            urlModello = r.testo("url_modello").orEmpty(),
            tag = r.optJSONArray("tag").oggetti().map {
                // A tag without "attivo" counts as active, and a missing id reads as 0.
                TagRegistrato(
                    it.optInt("id"), it.testo("nome").orEmpty(), it.testo("uid").orEmpty(),
                    it.optBoolean("attivo", true), it.testo("ultimo_uso")
                )
            }
        )
    }

    /** Le tre chiavi da installare sul tag. */
    fun chiaviTag(sfida: String, firma: String): ChiaviTag {
        // All four fields are required, so a reply missing any of them throws JSONException
        // instead of returning partial keys.
        val r = chiama("POST", "tag/chiavi", JSONObject().put("sfida", sfida).put("firma", firma))
        return ChiaviTag(r.getInt("id"), r.getString("k0"), r.getString("k1"), r.getString("k2"))
    }

    fun registraTag(
        nome: String, uid: String, picc: String, cmac: String,
        idChiavi: Int, sfida: String, firma: String
    ): String {
        val r = chiama(
            "POST", "tag",
            JSONObject()
                .put("nome", nome).put("uid", uid).put("picc", picc).put("cmac", cmac)
                .put("id_chiavi", idChiavi).put("sfida", sfida).put("firma", firma)
        )
        // The name stored by the server is returned when present, otherwise the requested one.
        return r.testo("nome") ?: nome
    }

    /** Codice per aprire una sessione web. */
    fun sessioneWeb(sfida: String, firma: String): String =
        chiama("POST", "sessione-web", JSONObject().put("sfida", sfida).put("firma", firma))
            .getString("codice")

    fun scollega(sfida: String, firma: String) {
        chiama("POST", "scollega", JSONObject().put("sfida", sfida).put("firma", firma))
    }

    /**
     * Only IOException triggers the retry. Thread.sleep blocks the calling thread for 300 ms, and
     * a second failure propagates unchanged.
     */
    private fun chiama(metodo: String, percorso: String, corpo: JSONObject? = null): JSONObject =
        try {
            chiamaUnaVolta(metodo, percorso, corpo)
        } catch (e: IOException) {
            // Si riprova una volta sola, e solo per le richieste che non scrivono nulla.
            if (metodo != "GET") throw e
            Thread.sleep(300)
            chiamaUnaVolta(metodo, percorso, corpo)
        }

    private fun chiamaUnaVolta(metodo: String, percorso: String, corpo: JSONObject?): JSONObject {
        // Each call uses its own connection, which the finally block always disconnects, even when
        // an exception is thrown.
        val conn = URL(base + percorso).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = metodo
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            // Redirects are not followed, so any 3xx reply reaches the error handling below
            // instead of being fetched from elsewhere.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            // With a null token the request carries no Authorization header.
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (corpo != null) {
                val byte = corpo.toString().toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The fixed length is the UTF-8 byte count, not the character count; for example,
                // "è" counts as 2 bytes, so the length must be taken from the byte array.
                conn.setFixedLengthStreamingMode(byte.size)
                conn.outputStream.use { it.write(byte) }
            }
            // Reading responseCode is what sends the request and waits for the reply, within the
            // 10 s connect and 20 s read limits.
            val codice = conn.responseCode
            // For codes of 400 or above the body comes from errorStream, which can be null; a
            // missing stream becomes an empty array and is treated like an empty body.
            val dati = (if (codice >= 400) conn.errorStream else conn.inputStream)
                ?.use { it.readBytes() } ?: ByteArray(0)
            // Una risposta più corta di quanto annunciato è troncata.
            if (conn.contentLengthLong >= 0 && dati.size < conn.contentLengthLong) {
                throw IOException("Risposta troncata")
            }
            val testo = String(dati, Charsets.UTF_8)
            val risposta = try {
                // An empty or blank body becomes an empty object, so a successful reply with no
                // content returns normally; text that is not a JSON object gives null.
                if (testo.isBlank()) JSONObject() else JSONObject(testo)
            } catch (e: JSONException) {
                null
            }
            // Example outcomes: 200 with valid JSON returns it; 422 with JSON becomes ErroreApi
            // carrying the server's codice and errore; 500 with an HTML body gives the generic
            // message with a null codice; 404 or 302 gives the update message; 200 with invalid
            // JSON gives the generic message with codice 200.
            if (risposta == null || codice !in 200..299) {
                if (risposta != null && codice !in 300..399) {
                    throw ErroreApi(
                        codice, risposta.testo("codice"),
                        risposta.testo("errore") ?: "Il gestionale ha risposto con un errore (codice $codice)."
                    )
                }
                throw ErroreApi(
                    codice, null,
                    if (codice != 404 && codice !in 300..399)
                        "Il gestionale ha risposto in modo inatteso (codice $codice). Riprova tra poco."
                    else
                        "Questo gestionale non conosce ancora l'app: va aggiornato alla versione 6.1 o successiva."
                )
            }
            return risposta
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A missing admin_tag reads as false, while a missing dipendente reads as true.
     */
    private fun utente(u: JSONObject) = Utente(
        u.testo("nome").orEmpty(), u.testo("cognome").orEmpty(),
        u.optBoolean("admin_tag"), u.optBoolean("dipendente", true)
    )
}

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
    // The caller's challenge is reused when present; otherwise a new one is fetched off the main
    // thread before signing.
    var attuale = sfida ?: withContext(Dispatchers.IO) { nuovaSfida() }
    return try {
        // Signing runs in the caller's coroutine context; messaggio turns the challenge into the
        // exact text that is signed.
        val firma = firmatore.firma(messaggio(attuale))
        withContext(Dispatchers.IO) { invia(attuale, firma) }
    } catch (e: ErroreApi) {
        // Only a "firma" error is retried. Any other ErroreApi, any other exception, and any
        // failure of the second attempt propagate to the caller.
        if (e.codice != "firma") throw e
        attuale = withContext(Dispatchers.IO) { nuovaSfida() }
        val firma = firmatore.firma(messaggio(attuale))
        withContext(Dispatchers.IO) { invia(attuale, firma) }
    }
}
