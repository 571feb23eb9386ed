package it.lanlelia.crm

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import it.lanlelia.crm.stubs.Banco
import it.lanlelia.crm.stubs.ImprontaFinta
import it.lanlelia.crm.stubs.ScannerFinto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** Il telefono con l'app, per le prove dei lavori: si usa come lo usa una persona, dai pulsanti. */
@RunWith(RobolectricTestRunner::class)
// the JDK's TLS for the gestionale stand-in: with Conscrypt first among the providers it fails to start
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class Prova {
    protected val banco = Banco()
    protected val schermo = createEmptyComposeRule()

    @get:Rule
    val regole: RuleChain = RuleChain.outerRule(banco).around(schermo)

    protected val gestionale get() = banco.gestionale
    protected var scenario: ActivityScenario<Principale>? = null

    @After
    fun chiudi() {
        scenario?.close()
    }

    /** L'app parte dal lanciatore, o con l'intento dato. */
    fun avvia(intento: Intent? = null) {
        scenario = if (intento == null) ActivityScenario.launch(Principale::class.java)
        else ActivityScenario.launch(intento.setClass(banco.contesto, Principale::class.java))
    }

    val modello: Modello
        get() {
            var m: Modello? = null
            scenario!!.onActivity { m = ViewModelProvider(it)[Modello::class.java] }
            return m!!
        }

    private fun nodi(testo: String, clic: Boolean) =
        schermo.onAllNodes(if (clic) hasText(testo, substring = true) and hasClickAction() else hasText(testo, substring = true))

    /** Aspetta che il testo compaia, scorrendo la lista se serve. */
    fun aspetta(testo: String, clic: Boolean = false, ms: Long = 15_000): SemanticsNodeInteraction {
        schermo.waitUntil(ms) {
            nodi(testo, clic).fetchSemanticsNodes().isNotEmpty() || runCatching {
                schermo.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(testo, substring = true))
            }.isSuccess && nodi(testo, clic).fetchSemanticsNodes().isNotEmpty()
        }
        return nodi(testo, clic)[0]
    }

    fun premi(testo: String) {
        val nodo = aspetta(testo, clic = true)
        // un pulsante sotto il bordo dello schermo: prima si scorre fin lì
        runCatching { nodo.performScrollTo() }
        nodo.performClick()
    }

    fun scrivi(etichetta: String, testo: String) {
        schermo.onAllNodes(hasText(etichetta) and hasSetTextAction())[0].performTextReplacement(testo)
    }

    /** Aspetta la condizione lasciando girare il telefono: le risposte del gestionale passano dal thread principale. */
    fun finche(condizione: () -> Boolean) = schermo.waitUntil(15_000) { schermo.waitForIdle(); condizione() }

    /** Il dito sul lettore quando l'app chiede l'impronta (col titolo atteso, se dato). */
    fun dito(titolo: String? = null) {
        // prima del dito l'app chiede spesso una sfida al gestionale
        finche { ImprontaFinta.inAttesa() }
        titolo?.let { assertEquals(it, ImprontaFinta.titolo()) }
        ImprontaFinta.tocca()
    }

    /** Quante volte il gestionale ha servito la voce del registro. */
    fun quante(voce: String) = gestionale.registro().count { it == voce }

    /** Collega il telefono col QR del gestionale e arriva alla home. */
    fun collega() {
        avvia()
        ScannerFinto.leggi(gestionale.testoQr())
        premi("Inquadra il QR")
        aspetta("Ciao, Giulia")
        dito()
        aspetta("Entrata", clic = true)
    }
}
