/*
 * Checks that Tocchi.leggi sorts a tag address into three outcomes: a /timbra/tag link gives
 * Valido with picc and cmac upper-cased, the all-zero template gives DaProgrammare, and another
 * host and path give Estraneo.
 */
package it.lanlelia.crm

import org.junit.Assert.assertEquals
import org.junit.Test

class TocchiTest {

    @Test
    fun treEsiti() {
        val picc = "ef963ff7828658a599f3041510671e88"
        val cmac = "94eed9ee65337086"
        assertEquals(
            LetturaTag.Valido(picc.uppercase(), cmac.uppercase()),
            Tocchi.leggi("https://127.0.0.1:8443/timbra/tag?picc=$picc&cmac=$cmac")
        )
        assertEquals(
            LetturaTag.DaProgrammare,
            Tocchi.leggi("https://127.0.0.1:8443/timbra/tag?picc=${"0".repeat(32)}&cmac=${"0".repeat(16)}")
        )
        assertEquals(LetturaTag.Estraneo, Tocchi.leggi("https://esempio.it/altro?picc=$picc&cmac=$cmac"))
    }
}
