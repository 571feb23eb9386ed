package it.lanlelia.crm

/** Quanto resta attivo un gesto di ingresso. */
const val VALIDITA_INGRESSO_MS = 9L * 60L * 1000L

/** Pausa fra due tocchi di un ingresso. */
const val PAUSA_FRA_DUE_TOCCHI_MS: Long = 15000

/** Tag usato nei log. */
const val TAG = "crm"
