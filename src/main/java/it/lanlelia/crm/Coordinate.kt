package it.lanlelia.crm

/** Una posizione arrotondata, in gradi: quella che parte con l'inizio di una pausa. */
data class Coordinate(val lat: Double, val lon: Double)
