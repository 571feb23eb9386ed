package it.lanlelia.crm

/**
 * Ciò che si firma: prefisso, azione, sfida e campi, uniti da «|».
 */
object Firme {
    /**
     * Every signed message starts with this prefix, so changing it changes every message that gets
     * signed.
     */
    const val PREFISSO = "crm-app-v1"

    /**
     * A null field becomes empty, so null and "" produce the same message. Example:
     * messaggio("chiavi", "s1") gives "crm-app-v1|chiavi|s1".
     */
    fun messaggio(azione: String, sfida: String, vararg campi: String?): String =
        (listOf(PREFISSO, azione, sfida) + campi.map { it ?: "" }).joinToString("|")

    /** Timbratura a un tag. */
    fun timbra(sfida: String, tipo: String, picc: String, cmac: String) =
        messaggio("timbra", sfida, tipo, picc, cmac)

    /** Risposta al consenso. */
    fun consenso(sfida: String, risposta: Boolean, versione: String) =
        messaggio("consenso", sfida, if (risposta) "si" else "no", versione)

    /** Prova del possesso della chiave. */
    fun chiavi(sfida: String) = messaggio("chiavi", sfida)

    /** Registrazione di un tag. */
    fun registraTag(sfida: String, uid: String, nome: String, idChiavi: Int) =
        messaggio("registra_tag", sfida, uid, nome, idChiavi.toString())

    /** Uscita dalla sessione. */
    fun scollega(sfida: String) = messaggio("scollega", sfida)

    /** Accettazione dell'informativa nella versione indicata. */
    fun informativa(sfida: String, versione: String) =
        messaggio("informativa", sfida, versione)

    /** Autorizzazione di una sessione web. */
    fun sessioneWeb(sfida: String) = messaggio("sessione_web", sfida)
}
