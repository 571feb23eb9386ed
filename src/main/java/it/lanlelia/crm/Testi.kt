package it.lanlelia.crm

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** Le frasi e le regole di testo dell'app, raccolte in un posto solo. */
object Testi {

    /** Lo stato del giorno: «Al lavoro», «In pausa» o «Fuori», con un
     *  dettaglio facoltativo. */
    fun stato(oggi: Oggi): Pair<String, String?> {
        val ultima = oggi.timbrature.lastOrNull()
        // Any stato other than «dentro» or «pausa», unknown ones included, is shown as «Fuori».
        return when (oggi.stato) {
            "dentro" -> {
                // Without dentroDal the bare label is shown, never «dalle null».
                val dentroDal = oggi.dentroDal ?: return "Al lavoro" to null
                "Al lavoro dalle $dentroDal" to null
            }
            "pausa" -> {
                // The time comes from the latest inizio_pausa, not from the last stamp in the
                // list.
                val inizioPausa = oggi.timbrature
                    .lastOrNull { it.tipo == "inizio_pausa" }?.ora
                    ?: return "In pausa" to null
                "In pausa dalle $inizioPausa" to null
            }
            else -> {
                // A detail appears only when the day's last stamp is an uscita; an empty list
                // gives none.
                val dettaglio = ultima?.takeIf { it.tipo == "uscita" }?.let { "Uscita alle ${it.ora}" }
                "Fuori" to dettaglio
            }
        }
    }

    /** Il verbo del pulsante per un tipo di timbratura. */
    fun azione(tipo: String): String = when (tipo) {
        "entrata" -> "Entrata"
        "uscita" -> "Uscita"
        "inizio_pausa" -> "Inizia pausa"
        "fine_pausa" -> "Fine pausa"
        else -> tipo.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

    /** Da dove viene la timbratura, per il registro. */
    fun origine(origine: String?): String? = when (origine) {
        null -> null
        "" -> null
        "app" -> "dal telefono"
        "tag" -> "col tag"
        "telefono" -> "dal telefono"
        "sistema" -> "chiusa dal gestionale"
        // Un'origine sconosciuta resta com'è.
        else -> origine
    }

    /** Una data e un'ora ISO, come «07/07/2026 alle 09:05». Se il testo non
     *  è nel formato atteso, resta com'è. */
    fun dataOra(iso: String?): String? {
        if (iso.isNullOrBlank()) return null
        // Only the start must match, and a space may stand in for T. Seconds and a zone after the
        // minutes are dropped.
        val m = Regex("""^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2})""").find(iso) ?: return iso
        val (anno, mese, giorno, ore, minuti) = m.destructured
        return "$giorno/$mese/$anno alle $ore:$minuti"
    }

    /** Una data ISO «yyyy-MM-dd», come «Sabato 11 luglio». Se la data non si
     *  legge, la mostro com'è. */
    fun giorno(data: String): String = try {
        val lettura = SimpleDateFormat("yyyy-MM-dd", Locale.ITALIAN)
        // Strict reading sends a month 13 or a day 32 to the catch instead of rolling it into the
        // next month.
        lettura.isLenient = false
        val dt = lettura.parse(data)!!
        val scrittura = SimpleDateFormat("EEEE d MMMM", Locale.ITALIAN)
        // Italian day names come out lowercase, so «sabato» becomes «Sabato».
        scrittura.format(dt).replaceFirstChar { it.uppercase() }
    } catch (_: ParseException) {
        data
    }

    /** Il nome di punto che propongo: il primo «Ingresso» libero, e poi
     *  «Ingresso 2» e così via. I nomi si confrontano senza contare maiuscole
     *  e spazi ai lati. */
    fun nomeProposto(esistenti: Collection<String>): String {
        val occupati = esistenti.map { it.trim().lowercase() }.toSet()
        if ("ingresso" !in occupati) return "Ingresso"
        // Gaps are filled: with «Ingresso» and «Ingresso 3» taken, the result is «Ingresso 2».
        var n = 2
        while ("ingresso $n" in occupati) n += 1
        return "Ingresso $n"
    }

    /** Il nome per il tag nuovo: spazi normalizzati, niente barra verticale,
     *  al massimo 60 caratteri e nessun doppione fra i nomi esistenti. */
    @Throws(DatoNonValido::class)
    fun nomeTag(testo: String, esistenti: Collection<String>): String {
        // Tabs and newlines collapse too, and the 60-character limit counts the normalized name.
        val nome = testo.replace(Regex("""\s+"""), " ").trim()
        if (nome.isEmpty()) throw DatoNonValido("Dai un nome al tag, per esempio «Ingresso».")
        if ("|" in nome) throw DatoNonValido("Il nome non può contenere la barra verticale «|».")
        if (nome.length > 60) throw DatoNonValido("Il nome è troppo lungo: al massimo 60 caratteri.")
        val doppione = esistenti.any { punto -> punto.trim().equals(nome, ignoreCase = true) }
        if (doppione) throw DatoNonValido("C'è già un tag che si chiama «$nome».")
        return nome
    }

}
