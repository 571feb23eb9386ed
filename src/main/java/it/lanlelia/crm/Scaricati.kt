package it.lanlelia.crm

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * La cassetta interna dei documenti scaricati: vive nei dati dell'app.
 * Ogni documento ha qualche giorno di esistenza: passato quel tempo
 * [pulisci] lo butta via.
 */
object Scaricati {
    /** Cartella (dentro i dati dell'app) dove finiscono i documenti scaricati. */
    const val CARTELLA = "scaricati"
    /** Da quanti giorni teniamo da parte i documenti scaricati. */
    const val GIORNI_TENUTI = 7
    /** Peso massimo di un singolo documento scaricato: oltre, lo scaricamento fallisce. */
    const val MASSIMO_BYTE = 200L * 1024 * 1024

    private const val GIORNO_MS = 86_400_000L

    /** Dove vive la cassetta dentro i dati dell'app. */
    fun cartella(filesDir: File): File = File(filesDir, CARTELLA)

    /**
     * Il nome con cui salviamo ciò che il gestionale ci manda indietro:
     * niente caratteri vietati, niente punti iniziali, al massimo 120 caratteri
     * (tenendo l'estensione se è corta).
     */
    fun nomeSicuro(nome: String?): String {
        var pulito = (nome ?: "").replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .trim()
            .trimStart('.')
        if (pulito.length > 120) {
            val punto = pulito.lastIndexOf('.')
            val estensione = if (punto > 0 && pulito.length - punto <= 10)
                pulito.substring(punto) else ""
            // Example: a 130-character name ending in ".pdf" keeps its first 116 characters plus
            // ".pdf", 120 in all. A dot-suffix longer than 10 characters is simply cut.
            pulito = pulito.substring(0, 120 - estensione.length) + estensione
        }
        return pulito.ifBlank { "documento" }
    }

    /** Se il nome è già preso, ci appendiamo " (2)", " (3)"... */
    fun libero(cartella: File, nome: String): File {
        val punto = nome.lastIndexOf('.')
        val base = if (punto > 0) nome.substring(0, punto) else nome
        val estensione = if (punto > 0) nome.substring(punto) else ""
        var candidato = File(cartella, nome)
        var n = 2
        while (candidato.exists()) {
            // Example: with "a.pdf" taken, it tries "a (2).pdf", then "a (3).pdf".
            candidato = File(cartella, "$base ($n)$estensione")
            n++
        }
        return candidato
    }

    /**
     * I nomi dei documenti da buttare: quelli più vecchi di [giorni].
     * Ogni documento è una coppia (nome, istante di salvataggio).
     */
    fun daButtare(file: List<Pair<String, Long>>, adesso: Long, giorni: Int = GIORNI_TENUTI): List<String> =
        file.filter { (_, quando) -> adesso - quando > giorni * GIORNO_MS }.map { it.first }

    /** Butta via i documenti scaduti. Ritorna quanti ne ha eliminati. */
    fun pulisci(cartella: File, adesso: Long = System.currentTimeMillis()): Int {
        // A missing or unreadable folder counts as zero deletions.
        val documenti = cartella.listFiles()?.filter { it.isFile } ?: return 0
        val daButtare = daButtare(documenti.map { it.name to it.lastModified() }, adesso).toSet()
        var eliminati = 0
        documenti.forEach { file ->
            if (file.name in daButtare && file.delete()) eliminati++
        }
        return eliminati
    }

    /** Svuota la cassetta eliminandone tutto il contenuto. */
    fun svuota(cartella: File) {
        // Only direct entries are removed; a non-empty subfolder fails to delete and stays.
        cartella.listFiles()?.forEach { it.delete() }
    }

    /**
     * Scarica un documento dal gestionale nella cassetta dei documenti
     * dell'app, usando il cookie di sessione se presente.
     */
    suspend fun scarica(url: String, cookie: String?, cartella: File, nome: String): File =
        withContext(Dispatchers.IO) {
            val connessione = (URL(url).openConnection() as HttpURLConnection).apply {
                // A redirect is not followed: its 3xx code fails the check below.
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 60_000
                if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
            }
            // Stays null until the partial file is chosen, so an early failure has nothing to
            // delete.
            var temporaneo: File? = null
            try {
                if (connessione.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("il gestionale ha risposto ${connessione.responseCode}")
                }
                if (!cartella.isDirectory && !cartella.mkdirs()) throw IOException("cartella dei documenti non creata")
                val finale = libero(cartella, nomeSicuro(nome))
                // The leading dot and ".part" suffix keep the partial file apart from finished
                // names, since nomeSicuro strips leading dots.
                val parziale = File(cartella, ".${finale.name}.part")
                temporaneo = parziale
                var copiati = 0L
                connessione.inputStream.use { input ->
                    parziale.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val letti = input.read(buffer)
                            if (letti < 0) break
                            copiati += letti
                            // The limit is checked before the chunk is written, so the partial
                            // file never grows past MASSIMO_BYTE; the catch below then deletes it.
                            if (copiati > MASSIMO_BYTE) throw IOException("documento troppo grande")
                            output.write(buffer, 0, letti)
                        }
                    }
                }
                if (!parziale.renameTo(finale)) throw IOException("documento non salvato")
                return@withContext finale
            } catch (err: IOException) {
                // Niente residui di un tentativo andato storto.
                temporaneo?.delete()
                throw err
            } finally {
                connessione.disconnect()
            }
        }
}
