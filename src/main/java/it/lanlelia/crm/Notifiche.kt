package it.lanlelia.crm

import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Logica pura dei promemoria di presenza: nessuna dipendenza da Android,
 * qui si decide solo cosa mostrare.
 */
object Notifiche {
    // Orario ISO 8601 con fuso (yyyy-MM-dd'T'HH:mm:ssXXX) in millisecondi
    // assoluti; null se il testo non è un orario valido.
    fun millis(iso: String): Long? = try {
        // A new instance on each call, as SimpleDateFormat is not thread-safe; strict parsing
        // rejects out-of-range fields.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            .apply { isLenient = false }
            .parse(iso)?.time
    } catch (e: ParseException) {
        null
    }

    /**
     * Tolleranza sull'orario, in millisecondi: orologio del telefono e orologio
     * del gestionale non sono lo stesso orologio, e un promemoria che arriva
     * con un attimo di anticipo va bene.
     */
    const val SCARTO_OROLOGI_MS = 2 * 60_000L

    data class Scelta(
        /** Avvisi da mostrare adesso, nell'ordine ricevuto. */
        val mostra: List<Avviso>,
        /** Id delle notifiche mostrate prima che non ci sono piu'. */
        val togli: Set<String>,
    )

    /**
     * Cosa mostrare ora: gli avvisi attivi (quando e' gia' arrivato, con lo
     * scarto tra orologi applicato, e scade non e' ancora passato), saltando
     * gli id gia' mostrati, e quali notifiche mostrate togliere perche' il
     * loro avviso non e' piu' attivo.
     */
    fun scegli(avvisi: List<Avviso>, mostrati: Set<String>, adesso: Long): Scelta {
        /**
         * An alert whose start or end fails to parse never shows, so if it was already shown it
         * lands in togli.
         */
        val attivi = avvisi.filter { a ->
            val da = millis(a.quando) ?: return@filter false
            val fino = millis(a.scade) ?: return@filter false
            // Example: at 10:00:00 an alert starting 10:01:30 already shows, while one ending at
            // 10:00:00 does not, since the end is exclusive.
            da <= adesso + SCARTO_OROLOGI_MS && adesso < fino
        }
        /**
         * This includes alerts already shown, so they stay out of togli.
         */
        val ancora = attivi.map { it.id }.toSet()
        return Scelta(
            mostra = attivi.filter { it.id !in mostrati },
            togli = mostrati - ancora,
        )
    }

    /** Id notifica stabile per la voce: hash dell'id reso positivo, con il bit 0x100000 sempre acceso. */
    fun numero(id: String): Int = id.hashCode() and 0x7fffffff or 0x100000

    /**
     * Pagina da aprire al tocco su un avviso: solo se il segno ricevuto
     * coincide con quello atteso (confronto a tempo costante), altrimenti null.
     */
    fun paginaDelTocco(link: String?, segno: String?, atteso: String?): String? {
        // An empty expected sign rejects every tap, even one with an empty received sign.
        if (atteso.isNullOrEmpty() || segno == null) return null
        if (!MessageDigest.isEqual(segno.toByteArray(Charsets.UTF_8), atteso.toByteArray(Charsets.UTF_8))) return null
        return Indirizzi.percorso(link)
    }
}
