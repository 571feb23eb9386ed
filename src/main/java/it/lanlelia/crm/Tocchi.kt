package it.lanlelia.crm

import it.lanlelia.crm.nfc.Ndef
import java.net.URI
import java.net.URISyntaxException

/**
 * Interpretazione dell'uri ndef del tag - tutto qui dentro, niente android.
 */
object Tocchi {

    fun leggi(indirizzo: String?): LetturaTag {
        if (indirizzo == null) return LetturaTag.Estraneo
        val uri = try {
            URI(indirizzo.trim())
        } catch (eccezione: URISyntaxException) {
            return LetturaTag.Estraneo
        }
        val schema = uri.scheme?.lowercase()
        // rawPath, non path: bastano a scartare il resto del mondo.
        val cammino = uri.rawPath?.trimEnd('/')
        if (schema !in setOf("https", "http") || cammino !in setOf("/timbra/tag", "/timbra")) {
            return LetturaTag.Estraneo
        }
        // Un url nostro senza codici SUN: il tag va ancora programmato.
        val codici = Ndef.codiciSun(indirizzo)
            ?: return LetturaTag.DaProgrammare
        return LetturaTag.Valido(codici[0].uppercase(), codici[1].uppercase())
    }
}
