package it.lanlelia.crm

/** La chiave del telefono non c'è più o non vale più. */
class ChiaveInvalidata : Exception(
    "Le impronte o il blocco schermo del telefono sono cambiati, e per sicurezza la chiave di questo telefono non vale più. Chiedi all'ufficio un nuovo QR per collegarlo di nuovo.",
)
