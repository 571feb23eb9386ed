package it.lanlelia.crm

/**
 * Un dato che non è valido.
 */
class DatoNonValido(messaggio: String) : Exception(messaggio)
