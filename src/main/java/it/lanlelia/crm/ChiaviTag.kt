package it.lanlelia.crm

/** Le chiavi di un tag. */
data class ChiaviTag(val id: Int, val k0: String, val k1: String, val k2: String)
