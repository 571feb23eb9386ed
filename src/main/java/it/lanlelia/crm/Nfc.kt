package it.lanlelia.crm

/** Presenza e stato del modulo NFC del terminale. */
enum class Nfc { ASSENTE, SPENTO, ACCESO }
