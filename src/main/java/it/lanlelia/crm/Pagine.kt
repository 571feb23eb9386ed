package it.lanlelia.crm

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Il ponte tra il guscio nativo e il gestionale che gira nel WebView: carica le pagine del server,
 * intercetta i percorsi di sblocco, gestisce gli scaricamenti, il selettore di file, la fotocamera
 * e le richieste di firma che arrivano dalle pagine.
 *
 * Il WebView nasce una volta sola e viene riusato dalle attività che lo prendono con [vista].
 */
class Pagine(
    private val app: Application,
    private val ambito: CoroutineScope,
    private val fileScelti: InAttesa<Array<Uri>?>,
) {
    /** Schermata di primo piano, per scaricamenti, selettore di file e fotocamera. */
    internal var attivita: WeakReference<Principale>? = null

    private val contesto = MutableContextWrapper(app)
    private var vista: WebView? = null

    /** Origine del gestionale: scheme + host (+ porta). */
    var origine: String = ""

    /** Chiamata quando la navigazione arriva a un percorso da intercettare; riceve il parametro `next`. */
    var sbloccoScaduto: (next: String) -> Unit = {}

    /** Errore di rete del documento principale, con il messaggio da mostrare. */
    var errore: (passo: String) -> Unit = {}

    /** Titolo della pagina, da mostrare sul bordo. */
    var titolo: (String) -> Unit = {}

    /** Avvia una richiesta di firma del gestionale e riconsegna l’esito tramite `rispondi`. */
    var firma: (richiesta: Ponte.Richiesta, rispondi: (String) -> Unit) -> Unit =
        { _, rispondi -> rispondi(Ponte.errore("Non disponibile.")) }

    /** Il WebView da agganciare all’attività, staccato dal genitore precedente. */
    fun vista(attivita: Activity): WebView {
        val v = prepara(attivita)
        (v.parent as? ViewGroup)?.removeView(v)
        return v
    }

    /** Prepara il WebView e lo cede all’attività; dalla seconda volta lo riusa com’è. */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun prepara(attivita: Activity): WebView {
        contesto.baseContext = attivita
        this.attivita = (attivita as? Principale)?.let { WeakReference(it) }

        vista?.let { return it }

        // niente ispettore remoto sul WebView
        WebView.setWebContentsDebuggingEnabled(false)
        CookieManager.getInstance().setAcceptCookie(true)

        val v = WebView(contesto)
        v.settings.javaScriptEnabled = true
        v.settings.domStorageEnabled = true
        v.settings.allowFileAccess = false
        v.settings.allowContentAccess = false
        v.webViewClient = Cliente()
        v.webChromeClient = Cromo()
        v.setDownloadListener { url, _, disposizione, tipo, _ -> scarica(url, disposizione, tipo) }
        ponte(v)
        vista = v
        return v
    }

    /**
     * Canale di ritorno verso il gestionale per le richieste di firma. Si abilita solo se il
     * WebView supporta i listener di messaggi; senza, la firma dalle pagine non è disponibile.
     */
    @SuppressLint("RequiresFeature", "WebViewRequiresFeature")
    private fun ponte(v: WebView) {
        val regola = Indirizzi.regola(origine) ?: return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.w(TAG, "WebView senza WEB_MESSAGE_LISTENER: niente firma dalle pagine")
            return
        }
        WebViewCompat.addWebMessageListener(v, Ponte.NOME, setOf(regola)) { _, messaggio, origineMittente, main, rispondi ->
            // solo il frame principale della stessa origine del gestionale può chiedere una firma
            val richiesta = if (main && Indirizzi.stessaOrigine(origineMittente.toString(), origine)) {
                Ponte.leggi(messaggio.data)
            } else null
            if (richiesta == null) {
                rispondi.postMessage(Ponte.errore("Richiesta di firma non valida."))
                return@addWebMessageListener
            }
            firma(richiesta) { rispondi.postMessage(it) }
        }
    }

    /** Scarico proposto dalla pagina: lo salva nella cartella degli scaricati e lo passa all’attività. */
    private fun scarica(url: String, disposizione: String?, tipo: String?) {
        if (!Indirizzi.stessaOrigine(url, origine)) return
        if (attivita?.get() == null) return
        val nome = Scaricati.nomeSicuro(URLUtil.guessFileName(url, disposizione, tipo))
        val cookie = CookieManager.getInstance().getCookie(url)
        ambito.launch {
            val file = try {
                Scaricati.scarica(url, cookie, Scaricati.cartella(app.filesDir), nome)
            } catch (problema: IOException) {
                Log.w(TAG, "download non riuscito: ${problema.javaClass.simpleName}")
                attivita?.get()?.avviso("Il documento non si è scaricato. Riprova fra poco.")
                return@launch
            }
            attivita?.get()?.documentoScaricato(file, tipo?.takeUnless { it.isBlank() } ?: "application/octet-stream")
        }
    }

    /** Riporta il contesto della vista all’applicazione e dimentica l’attività. */
    fun staccaAttivita() {
        contesto.baseContext = app
        attivita = null
    }

    /** Riprende o mette in pausa il WebView, timer JavaScript compresi. */
    fun inPrimoPiano(si: Boolean) {
        val v = vista ?: return
        if (si) {
            v.onResume()
            v.resumeTimers()
        } else {
            v.onPause()
            v.pauseTimers()
        }
    }

    /** Carica un percorso del gestionale. */
    fun carica(percorso: String) {
        inPrimoPiano(true)
        vista?.loadUrl(origine.trimEnd('/') + percorso)
    }

    /** Entra nella sessione del gestionale inviando il codice e la pagina di destinazione a `/app/entra`. */
    @Throws(UnsupportedEncodingException::class)
    fun entra(codice: String, percorso: String) {
        inPrimoPiano(true)
        val modulo = "codice=${URLEncoder.encode(codice, "UTF-8")}" +
            "&next=${URLEncoder.encode(percorso, "UTF-8")}"
        vista?.postUrl(
            origine.trimEnd('/') + "/app/entra",
            modulo.toByteArray(Charsets.UTF_8),
        )
    }

    /** True se il WebView è tornato indietro di un passo. */
    fun indietro(): Boolean =
        vista?.takeIf { it.canGoBack() }?.let { it.goBack(); true } ?: false

    fun svuota() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
        Scaricati.svuota(Scaricati.cartella(app.filesDir))
        vista?.let { v ->
            (v.parent as? ViewGroup)?.removeView(v)
            v.destroy()
        }
        vista = null
    }

    private inner class Cliente : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            if (!Indirizzi.stessaOrigine(url.toString(), origine)) {
                try {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: ActivityNotFoundException) {
                    Log.w(TAG, "nessuna app per $url", e)
                }
                return true
            }
            if (Indirizzi.daIntercettare(url.path)) {
                sbloccoScaduto(url.getQueryParameter("next").orEmpty())
                return true
            }
            return false
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // una pagina della stessa origine su un percorso da intercettare: si ferma e si chiede di sbloccare
            val u = Uri.parse(url)
            if (Indirizzi.stessaOrigine(url, origine) && Indirizzi.daIntercettare(u.path)) {
                view.stopLoading()
                sbloccoScaduto(u.getQueryParameter("next").orEmpty())
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) {
                Log.w(TAG, "pagina non caricata: ${error.errorCode} ${error.description}")
                errore("Non riesco a raggiungere il gestionale: controlla la connessione.")
            }
        }
    }

    inner class Cromo : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, titolo: String?) {
            if (titolo != null) this@Pagine.titolo(titolo)
        }

        override fun onConsoleMessage(messaggio: ConsoleMessage): Boolean = true

        // input type=file: ponte fra il callback del WebView e l’intent di sistema
        override fun onShowFileChooser(
            view: WebView,
            callbackPagina: ValueCallback<Array<Uri>?>,
            parametri: FileChooserParams,
        ): Boolean {
            val a = attivita?.get() ?: return false
            val deferred = fileScelti.sostituisci(null)
            val intent = parametri.createIntent()
            if (!a.scegliFile(intent)) {
                fileScelti.fallisci(IllegalStateException("nessun selettore"), deferred)
                return false
            }
            // la pagina riceve i file scelti, o null se la scelta fallisce
            ambito.launch { callbackPagina.onReceiveValue(runCatching { deferred.await() }.getOrNull()) }
            return true
        }

        override fun onPermissionRequest(richiesta: PermissionRequest) {
            val a = attivita?.get()
            if (a == null || !Indirizzi.stessaOrigine(richiesta.origin.toString(), origine)) {
                richiesta.deny(); return
            }
            // solo la fotocamera: ogni altra risorsa viene negata
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE !in richiesta.resources) {
                richiesta.deny(); return
            }
            ambito.launch {
                if (a.permessoFotocamera()) richiesta.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                else richiesta.deny()
            }
        }
    }

    private companion object {
        const val TAG = ""
    }
}

/** Carica una pagina del gestionale dentro la stessa app. */
@Composable
fun PaginaWeb(m: Modello, s: Schermata.Pagina) {
  // Without a host activity nothing is drawn, because the view is built from the activity.
  val attivita = LocalActivity.current ?: return

  // Indietro: prima torna indietro nella cronologia del gestionale, poi chiude la pagina.
  BackHandler { if (!m.pagine.indietro()) m.chiudiPagina() }

  // La pagina è in primo piano solo mentre è aperta: uscirne verso un'altra schermata la sospende.
  DisposableEffect(Unit) {
    m.pagine.inPrimoPiano(true)
    // When the new screen is another Pagina, the page stays in the foreground; it is suspended
    // only when leaving towards a different screen.
    onDispose { if (m.schermata !is Schermata.Pagina) m.pagine.inPrimoPiano(false) }
  }

  Scaffold(
    topBar = {
      BarraConIndietro(
        m.titoloPagina.ifBlank { "Gestionale" },
        onIndietro = { m.chiudiPagina() },
      )
    }
  ) { margini ->
    Box(
      Modifier
        .padding(margini)
        .imePadding()
        .fillMaxSize(),
    ) {
      // The factory runs only when the view enters composition, so a later change of s does not
      // rebuild it.
      AndroidView(factory = { m.pagine.vista(attivita) }, modifier = Modifier.fillMaxSize())

      // Errore di caricamento: un riquadro sopra la vista, con il bottone per ricaricare la pagina.
      s.errore?.let { errore ->
        RiquadroErrore(errore, Modifier.padding(16.dp)) {
          // Retry reopens the same path of the failed page.
          TextButton(onClick = { m.apriPagina(s.percorso, true) }) { Text("Riprova") }
        }
      }
    }
  }
}

/** Una scheda del gestionale: titolo, testo e un bottone che apre la pagina corrispondente. */
@Composable
fun SchedaDelGestionale(s: Scheda, apri: () -> Unit) {
  val colori = MaterialTheme.colorScheme
  // Any tone other than "errore" or "attenzione", including an empty one, uses the secondary
  // colours.
  val (colore, suColore) =
    when (s.tono) {
      "errore" -> colori.errorContainer to colori.onErrorContainer
      "attenzione" -> ambra().let { it.fondo to it.testo }
      else -> colori.secondaryContainer to colori.onSecondaryContainer
    }
  // The whole card and the button below both call apri.
  Riquadro(
    colore = colore,
    coloreContenuto = suColore,
    icona = Icons.Default.Info,
    modifier = Modifier.clickable(onClickLabel = "Apri", onClick = apri),
    titolo = s.titolo,
    testo = s.testo,
  ) {
    TextButton(
      onClick = apri,
      contentPadding = PaddingValues(0.dp),
    ) {
      Text("Apri")
    }
  }
}
