package it.lanlelia.crm

/** L'utente ha annullato l'operazione. */
class Annullata : Exception("Annullata")
