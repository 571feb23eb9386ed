package it.lanlelia.crm

/**
 * La logica di "c'è una versione migliore da scaricare", senza android: spacchetta
 * il numero, non il testo, e lo confronta completando con zeri il più corto.
 */
object Versioni {
    /** Il pacchetto installatore del Play Store: se l'app viene da lì, [daProporre] non propone nulla. */
    const val PLAY_STORE = "com.android.vending"

    // Si tiene solo la parte prima del '-'; null se un pezzo non è un numero.
    private fun numeri(v: String): List<Int>? = v.trim().substringBefore('-').split('.').map { it.toIntOrNull() ?: return null }

    /**
     * L'url dell'apk se c'è da proporre, altrimenti null.
     * Non si propone mai a chi ha installato dal play store.
     */
    fun daProporre(apkDelGestionale: String?, app: String, installatore: String?): String? {
        if (apkDelGestionale == null) return null
        if (installatore == PLAY_STORE) return null
        return apkDelGestionale.takeIf { piuNuova(it, app) }
    }

    /**
     * Vero solo se [gestionale] è strettamente più nuova di [app]: uguale non è superiore.
     */
    fun piuNuova(gestionale: String, app: String): Boolean {
        val g = numeri(gestionale) ?: return false
        val a = numeri(app) ?: return false
        for (i in 0 until maxOf(g.size, a.size)) {
            val diff = (g.getOrElse(i) { 0 }) - (a.getOrElse(i) { 0 })
            if (diff != 0) return diff > 0
        }
        return false
    }
}
