package it.lanlelia.crm

/** Una timbratura di oggi. origine è il canale di provenienza, per esempio
 *  «app» o «tag». */
data class TimbraturaOggi(
    val tipo: String,
    val etichetta: String,
    val ora: String,
    val origine: String?,
    val anomalia: String?,
)
