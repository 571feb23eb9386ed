/*
 * Exercises the web pages the app opens inside a WebView. A home card asks for a fingerprint; the
 * app then posts a code to /app/entra with the target as next, and the gestionale answers with the
 * page. Further tests reach the WebView's client callbacks through Robolectric shadows. They check
 * the unlock redirect, links to other sites, downloaded documents and their cleanup, the file
 * picker, and camera permission. apriCedolino is the shared starting point: linked, on /documenti,
 * with the WebView found in the view tree.
 */
package it.lanlelia.crm

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import it.lanlelia.crm.stubs.ImprontaFinta
import it.lanlelia.crm.stubs.WebViewFinta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog

class PagineTest : Prova() {
    /**
     * Scheme, host and port of the running gestionale; the URLs below are built on it.
     */
    private val origine get() = gestionale.origine()

    /** Il bottone «Apri» della scheda del gestionale con quel titolo. */
    private fun apriScheda(titolo: String) {
        aspetta(titolo)
        // Matching on an ancestor that carries the title picks that card's «Apri» among several
        // identical buttons.
        schermo.onNode(hasText("Apri") and hasClickAction() and hasAnyAncestor(hasText(titolo))).performClick()
    }

    /** Aspetta che sia aperta la pagina col percorso dato. */
    private fun aspettaPagina(percorso: String) = finche { modello.schermata == Schermata.Pagina(percorso) }

    /** Dalla home, la scheda del cedolino col dito: la pagina è aperta. */
    private fun apriCedolino(): WebView {
        collega()
        apriScheda("Cedolino di giugno")
        dito()
        aspettaPagina("/documenti")
        var v: WebView? = null
        // The WebView is created by the activity, so it is found by walking the decor view.
        scenario!!.onActivity { v = trova(it.window.decorView) }
        return v!!
    }

    /**
     * Depth-first search: returns the view itself if it is a WebView, otherwise the first WebView
     * among its descendants, or null when there is none.
     */
    private fun trova(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { trova(g.getChildAt(it)) } }

    /** Scheda → impronta → sessione firmata → pagina; entro 9 minuti un'altra pagina senza dito; indietro e chiudi. */
    @Test
    fun schedaApreLaPaginaConLaSessioneFirmata() {
        val v = apriCedolino()
        // WebViewFinta records the POST the app makes and the last URL loaded.
        val motore = Shadow.extract<WebViewFinta>(v)
        assertEquals("$origine/app/entra", motore.urlPost())
        // The body must hold only the code and the target, with the slash of /documenti encoded as
        // %2F. The body is also passed as the failure message.
        assertTrue(motore.corpoPost(), Regex("codice=[\\w-]+&next=%2Fdocumenti").matches(motore.corpoPost()))
        // il gestionale ha riconosciuto il codice che aveva dato e ha mandato alla pagina
        assertTrue(gestionale.registro().containsAll(listOf("sessione-web", "entra")))
        assertEquals("$origine/documenti", motore.lastLoadedUrl)

        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        aspetta("Entrata", clic = true)
        apriScheda("Ferie da confermare")
        aspettaPagina("/ferie")
        // The second page loads directly: no prompt is waiting, and sessione-web is still counted
        // once.
        finche { motore.lastLoadedUrl == "$origine/ferie" }
        assertFalse(ImprontaFinta.inAttesa())
        assertEquals(1, quante("sessione-web"))

        schermo.onNodeWithContentDescription("Indietro").performClick()
        aspetta("Entrata", clic = true)
        assertEquals(Schermata.Home, modello.schermata)
    }

    /** La pagina chiede lo sblocco: nuova sessione firmata verso `next`; un altro sito va fuori dall'app. */
    @Test
    fun sbloccoChiedeUnaNuovaSessione() {
        val v = apriCedolino()
        // Feeds a main-frame GET straight to the WebView client and returns its verdict; true
        // means the app took over the load.
        fun naviga(url: String): Boolean {
            val richiesta = object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            var fermata = false
            scenario!!.onActivity { fermata = shadowOf(v).webViewClient.shouldOverrideUrlLoading(v, richiesta) }
            return fermata
        }

        // An unlock link is taken over by the app: it asks for a fingerprint and posts a second
        // signed session with next set to /x.
        assertTrue(naviga("$origine/app/sblocca?next=/x"))
        dito()
        aspettaPagina("/x")
        assertEquals(2, quante("sessione-web"))
        assertTrue(Regex("codice=[\\w-]+&next=%2Fx").matches(Shadow.extract<WebViewFinta>(v).corpoPost()))

        // A foreign URL is also intercepted, but it is handed to the system as an ACTION_VIEW
        // intent instead of loading in the WebView.
        assertTrue(naviga("https://esempio.it/altro"))
        val fuori = shadowOf(banco.contesto).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, fuori.action)
        assertEquals("https://esempio.it/altro", fuori.dataString)
    }

    /** Un documento scaricato: nome libero, «Apri» o «Salva in Download», via dopo 7 giorni. */
    @Test
    fun documentoScaricatoTenutoSetteGiorni() {
        val v = apriCedolino()
        val cartella = Scaricati.cartella(banco.contesto.filesDir)
        fun scarica(): AlertDialog {
            // Remembers the last dialog so that the wait below accepts only a newer one; otherwise
            // the first download's dialog would satisfy it.
            val prima = ShadowAlertDialog.getLatestAlertDialog()
            scenario!!.onActivity {
                shadowOf(v).downloadListener.onDownloadStart(
                    "$origine/documenti/cedolino.pdf", "", "attachment; filename=\"cedolino.pdf\"", "application/pdf", 0,
                )
            }
            finche { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== prima } }
            return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        }

        val primo = scarica()
        assertEquals("cedolino.pdf", shadowOf(primo).title)
        // The file is saved in the app's download folder, and its content starts with the PDF
        // signature.
        assertTrue(cartella.resolve("cedolino.pdf").readText().startsWith("%PDF"))
        assertTrue("scarica cedolino.pdf" in gestionale.registro())
        assertEquals("Apri", primo.getButton(DialogInterface.BUTTON_POSITIVE).text)
        primo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        schermo.waitForIdle()
        val apri = shadowOf(banco.contesto).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, apri.action)
        assertEquals("application/pdf", apri.type)
        // Opening goes through a content URI whose authority is the package name plus .documenti.
        assertEquals("${banco.contesto.packageName}.documenti", apri.data?.authority)

        val secondo = scarica()
        // The first file still exists, so the same name gets a numbered copy: cedolino (2).pdf.
        assertEquals("cedolino (2).pdf", shadowOf(secondo).title)
        assertEquals("Salva in Download", secondo.getButton(DialogInterface.BUTTON_NEUTRAL).text)
        secondo.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        schermo.waitForIdle()
        val salva = shadowOf(banco.contesto).nextStartedActivity
        // Saving to Download asks the system to create a document, offering the numbered name as
        // its title.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, salva.action)
        assertEquals("cedolino (2).pdf", salva.getStringExtra(Intent.EXTRA_TITLE))

        val giorno = 86_400_000L
        // pulisci returns how many files it deleted: six days ahead it keeps both, and eight days
        // ahead it removes both and leaves the folder empty.
        assertEquals(0, Scaricati.pulisci(cartella, System.currentTimeMillis() + 6 * giorno))
        assertEquals(2, Scaricati.pulisci(cartella, System.currentTimeMillis() + 8 * giorno))
        assertEquals(0, cartella.listFiles()!!.size)
    }

    /** Un campo file della pagina apre il selettore del telefono; la fotocamera va alla pagina solo col permesso. */
    @Test
    fun selettoreEFotocamera() {
        val v = apriCedolino()
        var scelti: Array<Uri>? = null
        // Minimal chooser parameters whose createIntent gives a GET_CONTENT intent for PDFs, the
        // action checked below on the launched picker.
        val parametri = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf")
        }
        scenario!!.onActivity { a ->
            assertTrue(shadowOf(v).webChromeClient.onShowFileChooser(v, { scelti = it }, parametri))
            // The launched picker is read from the activity shadow and answered with one chosen
            // URI, which must reach the page's callback.
            val scelta = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, scelta.intent.action)
            shadowOf(a).receiveResult(scelta.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://documenti/busta.pdf")))
        }
        finche { scelti != null }
        assertEquals("content://documenti/busta.pdf", scelti!!.single().toString())

        fun fotocamera(da: String): Array<String>? {
            var concesse: Array<String>? = null
            // A camera request whose grant records the resources and whose deny records an empty
            // array, so null means no answer yet.
            val richiesta = object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(da)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(risorse: Array<String>) { concesse = risorse }
                override fun deny() { concesse = emptyArray() }
            }
            scenario!!.onActivity { shadowOf(v).webChromeClient.onPermissionRequest(richiesta) }
            finche { concesse != null }
            return concesse
        }
        // With the Android camera permission granted, the gestionale's own origin gets video
        // capture while a different site is denied.
        shadowOf(banco.contesto).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), fotocamera(origine)!!.toList())
        assertEquals(emptyList<String>(), fotocamera("https://esempio.it")!!.toList())
    }
}
