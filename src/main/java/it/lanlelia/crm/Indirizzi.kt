package it.lanlelia.crm

import java.net.URI
import java.net.URISyntaxException

object Indirizzi {
    const val SBLOCCA = "/app/sblocca"

    const val LOGIN = "/login"

    const val PAGINA_APP = "/timbra"

    const val INFORMATIVA = "/informativa"

    /** I percorsi che l'app intercetta invece di lasciarli al sito. */
    fun daIntercettare(percorso: String): Boolean =
        percorso == SBLOCCA || percorso == LOGIN || percorso == "$LOGIN/"

    /** L'origine normalizzata (schema e host minuscoli, porta solo se non è quella predefinita). */
    fun regola(origine: String): String? {
        val (scheme, host, porta) = parti(origine) ?: return null
        return if ((scheme == "https" && porta == 443) || (scheme == "http" && porta == 80)) {
            "$scheme://$host"
        } else {
            "$scheme://$host:$porta"
        }
    }

    /** Vero se [url] ha lo stesso schema, host e porta di [origine]. */
    fun stessaOrigine(url: String, origine: String): Boolean {
        val parti = parti(url) ?: return false
        return parti == parti(origine)
    }

    private fun parti(url: String): Triple<String, String, Int>? {
        val uri = try {
            URI(url)
        } catch (_: URISyntaxException) {
            return null
        }
        val scheme = uri.scheme?.lowercase() ?: return null
        val porta = when {
            uri.port != -1 -> uri.port
            scheme == "https" -> 443
            scheme == "http" -> 80
            else -> -1
        }
        // URIs without a host, such as opaque ones, give null.
        return Triple(scheme, uri.host?.lowercase() ?: return null, porta)
    }

    /**
     * Il percorso relativo del [link], ripulito dagli spazi ai lati, o null se non è un percorso
     * assoluto sullo stesso sito.
     */
    fun percorso(link: String?): String? {
        val p = link?.trim() ?: return null
        // niente indirizzi verso altri host ("//…") né barre rovesciate
        if (!p.startsWith("/") || p.startsWith("//") || '\\' in p) return null
        // Also rejects spaces or control characters inside the path, not only at the ends.
        if (p.any { it.isWhitespace() || it.isISOControl() }) return null
        return p
    }
}
