package it.lanlelia.crm

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/**
 * Il collegamento arriva in due forme: QR e codice a mano. Qui diventano un unico
 * Collegamento.
 */
object Collegamenti {

    /** Alfabeto del codice: senza 0, O, 1 e I. */
    const val ALFABETO = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    const val LUNGHEZZA = 8
    /**
     * codice accepts exactly these two lengths and rejects every other one.
     */
    const val LUNGHEZZA_REVISIONE = 16

    fun daQr(testo: String, ammettiHttp: Boolean): Collegamento {
        val uri = uri(testo.trim())
            ?: throw DatoNonValido("Questo QR non è quello per collegare il telefono.")
        // The raw fragment keeps percent escapes, so an encoded code fails the alphabet check.
        val frammento = uri.rawFragment ?: ""
        if (!frammento.startsWith("collega=") || uri.rawPath?.trimEnd('/') != "/app") {
            throw DatoNonValido("Questo QR non è quello per collegare il telefono: l'ufficio lo trova nella tua scheda, «Collega telefono».")
        }
        return Collegamento(origine(uri, ammettiHttp), codice(frammento.removePrefix("collega=")))
    }

    fun daManuale(indirizzo: String, codice: String, ammettiHttp: Boolean): Collegamento =
        // Se nel campo dell'indirizzo è stato incollato il contenuto del QR, lo si legge come QR.
        if (indirizzo.contains("#collega=")) daQr(indirizzo, ammettiHttp)
        else Collegamento(indirizzo(indirizzo, ammettiHttp), codice(codice))

    fun indirizzo(testo: String, ammettiHttp: Boolean): String {
        val t = testo.trim()
        if (t.isEmpty()) throw DatoNonValido("Scrivi l'indirizzo del gestionale, per esempio crm.azienda.it.")
        val completo = if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(t)) t else "https://$t"
        return origine(
            uri(completo) ?: throw DatoNonValido("Questo non sembra l'indirizzo di un sito: per esempio crm.azienda.it."),
            ammettiHttp,
        )
    }

    /** Tollera spazi, trattini e minuscole: si copia anche a mano. */
    fun codice(testo: String): String {
        // Uppercasing first lets the next check also catch lowercase o and i.
        val c = testo.uppercase().replace(Regex("[\\s-]"), "")
        if (c.isEmpty()) throw DatoNonValido("Scrivi il codice che vedi sotto il QR.")
        // This runs before the alphabet check so that look-alike characters get their own message.
        if (c.any { it in "0O1I" }) {
            throw DatoNonValido("Il codice non contiene mai 0, O, 1 o I: ricontrolla quelle lettere.")
        }
        if (c.any { it !in ALFABETO }) throw DatoNonValido("Il codice contiene solo lettere e numeri.")
        if (c.length != LUNGHEZZA && c.length != LUNGHEZZA_REVISIONE) {
            throw DatoNonValido("Il codice ha $LUNGHEZZA caratteri: ne hai scritti ${c.length}.")
        }
        return c
    }

    private fun uri(testo: String): URI? = try {
        // Text with no host, such as mailto:x, is treated as unparseable.
        URI(testo).takeIf { !it.host.isNullOrEmpty() }
    } catch (e: URISyntaxException) {
        null
    }

    /** Solo schema, host e porta dell'indirizzo. */
    private fun origine(uri: URI, ammettiHttp: Boolean): String {
        val schema = uri.scheme?.lowercase(Locale.ROOT)
        // http passes only when ammettiHttp is true, and a missing scheme always fails.
        if (schema != "https" && !(schema == "http" && ammettiHttp)) {
            throw DatoNonValido("Il gestionale si raggiunge solo con un indirizzo https://.")
        }
        val porta = if (uri.port == -1) "" else ":${uri.port}"
        return "$schema://${uri.host.lowercase(Locale.ROOT)}$porta"
    }
}
