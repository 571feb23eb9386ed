/*
 * The app's start on this machine (README): Principale launched under Robolectric, its Android host
 * here, on the bench (Banco) with the gestionale stand-in running. It prints the texts of the screen
 * the app shows and leaves a picture of it in target/avvio.png. Run by name only:
 * mvn -B test -Dtest=Avvia -Dsurefire.failIfNoSpecifiedTests=false
 */
package it.lanlelia.crm.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import it.lanlelia.crm.Principale
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// the JDK's TLS for the gestionale stand-in: with Conscrypt first among the providers it fails to start
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Avvia {
    private val banco = Banco(comePiattaforma = true)
    private val schermo = createEmptyComposeRule()

    @get:Rule
    val regole: RuleChain = RuleChain.outerRule(banco).around(schermo)

    @Test
    fun avvia() {
        println("Gestionale (stand-in): ${banco.gestionale.origine()}  QR: ${banco.gestionale.testoQr()}")
        ActivityScenario.launch(Principale::class.java).use {
            // the first screen is Avvio, an empty box, until the saved link has been read
            schermo.waitUntil(10_000) { testi(schermo.onRoot().fetchSemanticsNode()).isNotEmpty() }
            println("Schermata:")
            testi(schermo.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
            val immagine = schermo.onRoot().captureToImage().asAndroidBitmap()
            val file = File(System.getProperty("screenshot.dir", "target"), "avvio.png")
            file.parentFile?.mkdirs()
            file.outputStream().use { immagine.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Immagine: ${file.absolutePath}")
        }
    }

    private fun testi(nodo: SemanticsNode): List<String> =
        nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            nodo.children.flatMap { testi(it) }
}
