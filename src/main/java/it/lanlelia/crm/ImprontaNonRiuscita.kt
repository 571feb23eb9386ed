/*
 * Exception carrying the reason a fingerprint prompt failed, passed to the waiting signature when
 * the prompt errors or unlocks no key.
 */
package it.lanlelia.crm

class ImprontaNonRiuscita(messaggio: String) : Exception(messaggio)
