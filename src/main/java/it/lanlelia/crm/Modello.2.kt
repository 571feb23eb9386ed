/*
 * Holds the app's screen state as Compose-observable properties and moves the user between the
 * start, welcome, manual-entry, home and page screens. On creation it loads saved data from
 * Archivio off the main thread. It then replays a pending tap if there is one, shows the welcome
 * screen if nothing is saved, or otherwise goes home, calls aggiorna and opens any pending page.
 * The QR and manual entry points hand a parsed link to collega and show a DatoNonValido message on
 * the screen the user came from.
 */
package it.lanlelia.crm

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.lang.ref.WeakReference
import java.security.Signature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Modello(app: Application) : AndroidViewModel(app) {
    internal val contesto: Application get() = getApplication()

    /**
     * A weak reference lets the ViewModel, which outlives activity recreation, avoid keeping a
     * destroyed activity in memory.
     */
    private var rifAttivita: WeakReference<Principale>? = null

    /** L'attività in primo piano, tenuta con un riferimento debole. */
    var attivita: Principale?
        get() = rifAttivita?.get()
        set(v) { rifAttivita = v?.let { WeakReference(it) } }

    /** Dove salvo i dati e le credenziali. */
    private val archivio = Archivio(app)

    /**
     * Posting through this handler makes callback-driven state changes run on the main thread,
     * whatever thread the callback came from.
     */
    private val principale = Handler(Looper.getMainLooper())

    var schermata by mutableStateOf<Schermata>(Schermata.Avvio)
        internal set
    var salvato by mutableStateOf<Archivio.Salvato?>(null)
        private set
    var stato by mutableStateOf<Stato?>(null)
        internal set
    var aggiornando by mutableStateOf(false)
        private set
    var erroreStato by mutableStateOf<String?>(null)
        private set
    var avviso by mutableStateOf<String?>(null)
    var nfc by mutableStateOf(Nfc.ACCESO)
    var tagGiaAperto by mutableStateOf(archivio.tagGiaAperto)
        private set
    var scheda by mutableIntStateOf(0)
    var faseTag by mutableStateOf<FaseTag>(FaseTag.Elenco)
        private set
    var elencoTag by mutableStateOf<ElencoTag?>(null)
        private set
    var erroreTag by mutableStateOf<String?>(null)
        private set
    var erroreImpostazioni by mutableStateOf<String?>(null)
        private set
    /**
     * Unlike the fields around it, this is not Compose state, so changing it triggers no redraw.
     * Volatile makes a write on one thread visible to reads on another.
     */
    @Volatile
    internal var occupato = false
    var collegando by mutableStateOf(false)
        private set

    internal val impronta = InAttesa<Signature>()
    internal val permesso = InAttesa<Boolean>()
    internal val fileScelti = InAttesa<Array<Uri>?>()

    internal var documentoDaSalvare: File? = null

    /**
     * These are set before loading finishes and consumed once in init. A pending tap takes
     * priority over every other branch, and a pending page is opened only when saved data exists.
     */
    private var toccoInAttesa: String? = null
    private var paginaInAttesa: String? = null
    private var scambioInCorso = false
    private var ultimoIngresso = 0L

    /**
     * Pagine shares viewModelScope and fileScelti. Its expiry and title callbacks are posted to
     * the main looper, while signature requests go straight to firmaPerLaPagina.
     */
    val pagine = Pagine(app, viewModelScope, fileScelti).apply {
        sbloccoScaduto = { next -> principale.post { sbloccoDallaPagina(next) } }
        // Un errore della pagina si mostra solo se la pagina è ancora sullo schermo.
        errore = { testo ->
            principale.post {
                (schermata as? Schermata.Pagina)?.let { schermata = it.copy(errore = testo) }
            }
        }
        titolo = { t -> principale.post { titoloPagina = t } }
        firma = { richiesta, rispondi -> firmaPerLaPagina(richiesta, rispondi) }
    }
    var titoloPagina by mutableStateOf("")
        private set
    private var ultimoTag = -15000L

    init {
        viewModelScope.launch {
            val s = withContext(Dispatchers.IO) { archivio.carica() }
            salvato = s
            // Each pending value is read and then cleared, so it is acted on at most once.
            val tocco = toccoInAttesa
            toccoInAttesa = null
            val pagina = paginaInAttesa
            paginaInAttesa = null
            if (s != null) {
                // Reminders are scheduled only when saved data was found.
                Promemoria.programma(contesto)
                Promemoria.togliScollegato(contesto)
            }
            if (tocco != null) {
                eseguiTocco(tocco)
            } else if (s == null) {
                schermata = Schermata.Benvenuto()
            } else {
                schermata = Schermata.Home
                aggiorna()
                if (pagina != null) apriPagina(pagina)
            }
        }
    }

    /** Chiude tutte le attese ancora aperte. */
    fun chiudiAttese() {
        // Every wait is resolved with a cancelling value: the fingerprint fails with Annullata,
        // the permission becomes false, and the file choice becomes null.
        impronta.fallisci(Annullata())
        permesso.completa(false)
        fileScelti.completa(null)
        documentoDaSalvare = null
    }

    /**
     * A new Api is built on every read from the current salvato. It is null while nothing is
     * saved.
     */
    internal val api: Api?
        get() = salvato?.let { Api(it.origine, it.token) }

    fun vaiAManuale() {
        schermata = Schermata.Manuale()
    }

    fun tornaAlBenvenuto() {
        schermata = Schermata.Benvenuto()
    }

    fun qrNonDisponibile(inArrivo: Boolean) {
        // If inArrivo is true, the user returns to the welcome screen with a retry message. If it
        // is false, the manual-entry screen opens with an explanation.
        schermata = if (inArrivo)
            Schermata.Benvenuto("Il lettore del QR si sta preparando (la prima volta lo scarica Google Play): riprova tra qualche secondo, oppure scrivi il codice a mano.")
        else
            Schermata.Manuale(errore = "Il lettore del QR non \u00e8 disponibile su questo telefono: scrivi qui l'indirizzo e il codice che vedi sotto il QR.")
    }

    fun collegaDaQr(testo: String) {
        try {
            collega(Collegamenti.daQr(testo, false), false)
        } catch (e: DatoNonValido) {
            schermata = Schermata.Benvenuto(e.message)
        }
    }

    fun collegaAMano(indirizzo: String, codice: String) {
        try {
            collega(Collegamenti.daManuale(indirizzo, codice, false), true, indirizzo, codice)
        } catch (e: DatoNonValido) {
            // On invalid input, the manual screen keeps the typed address and code alongside the
            // error.
            schermata = Schermata.Manuale(indirizzo, codice, e.message)
        }
    }
}
