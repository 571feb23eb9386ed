package it.lanlelia.crm

import org.json.JSONException
import org.json.JSONObject

/**
 * Le richieste di firma che le pagine del gestionale mandano all'app, e le risposte che tornano
 * alla pagina: JSON in testo, `{"scopo": …, "messaggio": …}` all'andata, `{"firma": …}` oppure
 * `{"errore": …}` al ritorno.
 */
object Ponte {
    /** Il nome dell'oggetto JavaScript con cui la pagina parla all'app. */
    const val NOME = "ponteApp"

    data class Richiesta(val scopo: String, val messaggio: String)

    /** Gli scopi che una pagina può chiedere, col titolo e il sottotitolo della richiesta d'impronta. */
    val SCOPI: Map<String, Pair<String, String?>> = mapOf(
        "informativa" to ("Accetta l'informativa" to "Conferma che l'hai letta"),
    )

    /** La richiesta di una pagina, o null se non si legge o se lo scopo non è tra gli [SCOPI]. */
    fun leggi(data: String?): Richiesta? = try {
        val o = JSONObject(data ?: return null)
        val scopo = o.testo("scopo")
        val messaggio = o.testo("messaggio")
        if (scopo == null || messaggio == null || scopo !in SCOPI) null else Richiesta(scopo, messaggio)
    } catch (_: JSONException) {
        null
    }

    fun risposta(firma: String): String = JSONObject().put("firma", firma).toString()

    fun errore(testo: String): String = JSONObject().put("errore", testo).toString()
}
