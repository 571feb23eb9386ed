package it.lanlelia.crm

import android.app.Application
import android.net.Uri
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.Ndef
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.lanlelia.crm.nfc.Ev2
import it.lanlelia.crm.nfc.Ntag424
import it.lanlelia.crm.nfc.Programmatore
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URI
import java.security.SecureRandom
import java.security.Signature
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Quanto resta attivo un gesto di ingresso. */
const val VALIDITA_INGRESSO_MS = 9L * 60L * 1000L

/** Pausa fra due tocchi di un ingresso. */
const val PAUSA_FRA_DUE_TOCCHI_MS: Long = 15000

/** Tag usato nei log. */
const val TAG = "crm"

/*
 * Holds the app's screen state as Compose-observable properties and moves the user between the
 * start, welcome, manual-entry, home and page screens. On creation it loads saved data from
 * Archivio off the main thread. It then replays a pending tap if there is one, shows the welcome
 * screen if nothing is saved, or otherwise goes home, calls aggiorna and opens any pending page.
 * The QR and manual entry points hand a parsed link to collega and show a DatoNonValido message on
 * the screen the user came from.
 *
 * Android ViewModel that drives the app's screens: it opens pages from notification links, reopens
 * a page after an unlock, wipes the saved login and signs requests coming from a page with the
 * fingerprint. Page requests go through firmaPerLaPagina, which signs inside viewModelScope and
 * hands the callback either a response or an error string. The fields occupato, salvato, schermata
 * and ultimoIngresso are shared state that apriDaNotifica, sbloccoDallaPagina and dimentica read
 * and reset.
 *
 * Pairs the phone with a server and then confirms the pairing with a fingerprint signature.
 * collega refuses to start while a pairing is running or one is already saved, runs the remote
 * pairing and its completion on the IO dispatcher, rereads the archive and shows the Conferma
 * screen. conferma signs a test message: success leads to Home, a user cancel returns to Conferma
 * without an error, and any other failure shows a readable error. A failed pairing deletes the key
 * only if nothing was saved, then goes back to the manual or welcome screen with a message.
 *
 * Holds the time-clock screen state and drives stamping. aggiorna fetches the state off the main
 * thread, then accogli applies it and syncs the local archive. A concurrent-refresh flag drops
 * overlapping calls, and every failure becomes a user-facing message. premi and timbraColTag both
 * end in timbra, but first apply gates: a pending notice, location consent, or a repeated tag tap.
 *
 * Runs a clock-in from start to finish inside a view model. It reads the current state, may fetch
 * a rounded location, asks for fingerprint confirmation and sends a signed request. Progress is
 * shown by assigning schermata. Each kind of failure gets its own screen, with a retry closure
 * only where repeating can help. The flag occupato is raised before the coroutine starts and
 * cleared in its finally block, so it covers the whole asynchronous run.
 *
 * ViewModel that drives the app's screens through `schermata`, runs signed writes such as the
 * consent answer, and checks after a stamp whether it arrived anyway. A write sets `occupato`
 * before its coroutine starts and clears it in `finally`, so only one write runs at a time.
 * Results are stored as the next screen, and `aggiorna` follows changes that need fresh state. A
 * successful consent answer either resumes the pending stamp kept in `Consenso.poi` or returns to
 * settings.
 *
 * Routes what the phone receives from NFC tags and tag links, and drives the tag-management steps
 * in faseTag. On the tags tab, depending on the phase, a touch either goes to programma or is read
 * into a new phase; elsewhere, the tag's address goes to timbraColTag. Tag reads run on the
 * calling thread, and their results are posted to the main looper through principale. caricaTag
 * fills elencoTag. continuaConNome checks the name, NFC and template URL in that order, then runs
 * one signed preparation at a time, guarded by occupato.
 *
 * Drives NFC work for the CRM screen: it programs an NTAG 424 DNA tag with the template URL and
 * new keys, registers the programmed tag with the management server through a signed write, and
 * describes a tag that was just read. Programming talks to the tag and hands every change of
 * faseTag to the main thread through principale. Success chains straight into registra, which
 * works in viewModelScope. The occupato flag stops a second registration while one is still
 * running.
 *
 * Runs two signed exchanges with the management server: detaching this phone, and opening its web
 * pages. Each exchange fetches a challenge from api, has it signed through a signer built with
 * prompt texts, and sends the result back. Failures become either a settings error text or a
 * problem screen. A revoked reply forgets the link just as a success would. The busy flag guards
 * detaching, while scambioInCorso and ultimoIngresso decide whether opening a page reuses the
 * recent web session or starts a new exchange.
 */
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
    internal val archivio = Archivio(app)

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
     * Mentre e' vero le azioni sono spente, per non partire due volte.
     */
    @Volatile
    internal var occupato = false
    var collegando by mutableStateOf(false)
        private set

    /** L'errore dell'ultimo aggiornamento dello stato, da mostrare sopra la scheda. */
    val errore: String? get() = erroreStato

    /** La versione nuova dell'app che il gestionale offre, se c'è da proporla. */
    val aggiornamento: String?
        get() = Versioni.daProporre(stato?.apkDisponibile, BuildConfig.VERSION_NAME, installatore(contesto))

    /** Una timbratura in corso: i pulsanti restano spenti. */
    val inCorso: Boolean get() = occupato

    internal val impronta = InAttesa<Signature>()
    internal val permesso = InAttesa<Boolean>()
    internal val fileScelti = InAttesa<Array<Uri>?>()

    internal var documentoDaSalvare: File? = null

    /**
     * These are set before loading finishes and consumed once in init. A pending tap takes
     * priority over every other branch, and a pending page is opened only when saved data exists.
     */
    /** Indirizzo arrivato durante l'avvio, tenuto da parte finché l'avvio non è finito. */
    private var toccoInAttesa: String? = null
    /** Pagina chiesta da una notifica quando non c'è ancora un accesso salvato. */
    private var paginaInAttesa: String? = null
    /** Vero mentre si sta aprendo una sessione web, per non chiederne due insieme. */
    private var scambioInCorso = false
    /**
     * Momento (orologio di sistema, elapsedRealtime) dell'ultimo ingresso riuscito.
     * 0L means there is no current entry; both the unlock path and dimentica reset it to this
     * value.
     */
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
    /**
     * Elapsed-realtime milliseconds of the last successful NFC stamp; it is compared there, so it
     * is unaffected by wall-clock changes.
     */
    private var ultimoTag = -PAUSA_FRA_DUE_TOCCHI_MS

    init {
        viewModelScope.launch {
            val s = withContext(Dispatchers.IO) { archivio.leggi() }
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

    private fun firmaPerLaPagina(richiesta: Ponte.Richiesta, rispondi: (String) -> Unit) {
        // getValue throws before the coroutine starts if scopo has no entry in SCOPI, and in that
        // case rispondi is never called.
        val (titolo, sottotitolo) = Ponte.SCOPI.getValue(richiesta.scopo)
        viewModelScope.launch {
            // Every outcome except cancellation becomes a string, so rispondi runs once unless the
            // coroutine is cancelled.
            val esito = try {
                Ponte.risposta(firmatore(titolo, sottotitolo).firma(richiesta.messaggio))
            } catch (_: Annullata) {
                Ponte.errore("Verifica annullata: riprova.")
            } catch (ce: CancellationException) {
                // Non inghiottirla: la cancellazione deve propagarsi.
                throw ce
            } catch (e: Exception) {
                Log.w(TAG, "firma per la pagina", e)
                Ponte.errore(leggibile(e))
            }
            rispondi(esito)
        }
    }

    /**
     * Apre una pagina su tocco di una notifica.
     */
    fun apriDaNotifica(link: String) {
        // A link with no readable path is dropped without any feedback.
        val percorso = Indirizzi.percorso(link) ?: return
        if (occupato) return

        if (salvato == null) {
            // Nessun accesso salvato: la pagina resta in attesa.
            paginaInAttesa = percorso

            return
        }

        apriPagina(percorso)
    }

    /**
     * Dopo lo sblocco chiesto da una pagina: riapre la pagina indicata (o il
     * timbro), altrimenti azzera l'ultimo ingresso.
     */
    private fun sbloccoDallaPagina(prossima: String) {
        // For example, an unreadable prossima falls back to "/timbra".
        val percorso = Indirizzi.percorso(prossima) ?: Indirizzi.PAGINA_APP

        // The page is reopened only if a page screen is already showing and nothing is busy;
        // otherwise only ultimoIngresso is cleared.
        if (schermata is Schermata.Pagina && !occupato) {
            apriPagina(percorso, nuovoIngresso = true)

            return
        }

        ultimoIngresso = 0L
    }

    /** Chiude la pagina e torna alla home. */
    fun chiudiPagina() {
        schermata = Schermata.Home

        aggiorna()
    }

    /**
     * The stored pages, the reminders and the archive are cleared first, then the in-memory
     * fields, so the screen ends on the welcome view with messaggio.
     */
    private fun dimentica(messaggio: String?) {
        pagine.svuota()
        Promemoria.ferma(contesto)
        ultimoIngresso = 0L
        archivio.dimentica()
        tagGiaAperto = false

        salvato = null
        stato = null
        elencoTag = null
        faseTag = FaseTag.Elenco
        scheda = 0
        schermata = Schermata.Benvenuto(messaggio)
    }

    /** Messaggio generico per un errore imprevisto. */
    internal fun imprevisto(e: Exception): String =
        "Qualcosa non è andato (${e.javaClass.simpleName}). " +
            "Riprova; se succede ancora, avvisa l'ufficio."

    /**
     * Testo da mostrare per un errore: il messaggio proprio per gli errori noti,
     * altrimenti quello generico.
     */
    internal fun leggibile(e: Exception): String = when (e) {
        is ChiaveInvalidata, is ImprontaNonRiuscita, is DatoNonValido -> e.message ?: imprevisto(e)
        else -> imprevisto(e)
    }

    /**
     * Firma con l'impronta, mostrando titolo e sottotitolo; l'attività serve solo
     * se il suo stato non è già stato salvato.
     */
    internal fun firmatore(titolo: String, sottotitolo: String?): Firmatore = object : Firmatore {
        // The activity is passed as a lambda, so firmaConImpronta reads attivita when it calls the
        // lambda rather than when firmatore is built.
        override suspend fun firma(messaggio: String): String =
            firmaConImpronta(
                impronta,
                { attivita?.takeUnless { it.supportFragmentManager.isStateSaved }?.impronta },
                titolo,
                sottotitolo,
                messaggio
            )
    }

    /** Collega il telefono al server indicato da [c], poi passa alla conferma con l'impronta. */
    private fun collega(c: Collegamento, daManuale: Boolean, indirizzo: String = "", codice: String = "") {
            // Because collegando is set before launching and salvato is filled after success, a
            // second tap or a repeat call returns here instead of pairing twice.
            if (collegando || salvato != null) {
                return
            }
            val origine = c.origine
            // The host is shown on the Collego screen and in the network error message.
            val host = URI(origine).host
            // Niente rete, se manca qualcosa: perdere tempo a cercare un server che
            // tanto non risolverebbe nulla.
            Chiave.cosaManca(contesto)?.let { mancanza ->
                collegaIndietro(daManuale, indirizzo, codice, mancanza)
                return
            }
            collegando = true
            schermata = Schermata.Collego(host!!)
            viewModelScope.launch {
                try {
                    val nomeTelefono = nomeDelTelefono(contesto)
                    // The remote call and its completion both run on the IO dispatcher, one after
                    // the other, so completion always sees the result of the call.
                    val collegato = withContext(Dispatchers.IO) { collegaCollegato(c, nomeTelefono) }
                    withContext(Dispatchers.IO) { collegaSalva(this@Modello, c, collegato, nomeTelefono) }
                    // Rereading the archive makes salvato non-null, which blocks later calls at
                    // the guard above.
                    salvato = archivio.leggi()
                    val utente = collegato.utente
                    // A blank first name falls back to the surname, so nome "" and cognome "Rossi"
                    // shows "Rossi".
                    schermata = Schermata.Conferma(
                        utente.nome.ifBlank { collegato.utente.cognome },
                    )
                    // Niente stretta di mano "finta": si chiede subito, davvero.
                    // Se dici di no, il telefono è comunque collegato.
                    conferma()
                } catch (api: ErroreApi) {
                    // Every failure branch goes through collegaTogliChiave before collegaIndietro.
                    collegaTogliChiave()
                    collegaIndietro(daManuale, indirizzo, codice, api.message ?: "Collegamento non riuscito.")
                } catch (e: IOException) {
                    Log.w(TAG, "rete", e)
                    collegaTogliChiave()
                    collegaIndietro(
                        daManuale, indirizzo, codice,
                        "Non riesco a raggiungere $host. " +
                            "Controlla la connessione e l'indirizzo, poi riprova.",
                    )
                } catch (e: Exception) {
                    // La cancellazione della coroutine non è un errore: si lascia propagare.
                    if (e is CancellationException) throw e
                    // Qualunque altro errore del dispositivo deve lasciare all'utente un messaggio
                    // e una diagnosi testuale, non crashare.
                    Log.w(TAG, "imprevisto", e)
                    collegaTogliChiave()
                    collegaIndietro(
                        daManuale,
                        indirizzo,
                        codice,
                        "Il telefono non è riuscito a creare la sua chiave " +
                            "(${e::class.java.simpleName}). Riprova.",
                    )
                } finally {
                    // This runs on success, on failure and on cancellation, so the guard never
                    // stays stuck.
                    collegando = false
                }
            }
    }

    /** Si torna a dove si stava, col messaggio di che cosa non ha funzionato. */
    private fun collegaIndietro(daManuale: Boolean, indirizzo: String, codice: String, messaggio: String) {
        // A manual attempt gets back its typed address and code, so the user can correct them.
        schermata = if (daManuale) {
            Schermata.Manuale(indirizzo, codice, messaggio)
        } else {
            Schermata.Benvenuto(messaggio)
        }
    }

    /** Tiene la chiave solo se ha salvato davvero il collegamento. */
    private fun collegaTogliChiave() {
        if (archivio.leggi() == null) {
            Chiave.elimina()
        }
    }

    fun conferma() {
        // This does nothing unless the Conferma screen is showing, and it keeps that screen so it
        // can be restored on failure.
        val conferma = schermata as? Schermata.Conferma ?: return
        viewModelScope.launch {
            try {
                // Signing a fixed test message proves the fingerprint works before the user
                // reaches Home.
                firmatore("Conferma con l'impronta", "Da adesso ogni timbratura chiede il tuo dito")
                    .firma(Firme.messaggio("prova", "collegamento"))
                schermata = Schermata.Home
                aggiorna()
                // Adesso che l'utente è dentro si chiede il permesso per le notifiche.
                Promemoria.programma(contesto)
                attivita?.permessoNotifiche()
            } catch (annullata: Annullata) {
                // A user cancel is not an error, so the screen comes back clean and the user can
                // try again.
                schermata = conferma.copy(errore = null)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.w(TAG, "imprevisto", e)
                schermata = conferma.copy(errore = leggibile(e))
            }
        }
    }

    /** Riscarica lo stato dal gestionale, se non lo sta già facendo. */
    fun aggiorna() {
        val a = api ?: return
        if (aggiornando) return
        // Set before launching and cleared in finally, so a second call made while a fetch is
        // running returns at once.
        aggiornando = true
        viewModelScope.launch {
            try {
                val s = withContext(Dispatchers.IO) { a.stato() }
                accogli(s)
                Promemoria.subito(contesto)
            } catch (e: ErroreApi) {
                if (e.revocato) revocato() else erroreStato = e.message
            } catch (e: IOException) {
                Log.w(TAG, "rete", e)
                erroreStato = "Non riesco a raggiungere il gestionale: controlla la connessione. Quello che vedi potrebbe non essere aggiornato."
            } catch (e: CancellationException) {
                // Rethrown so that scope cancellation is not turned into an error message by the
                // generic catch below.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "imprevisto", e)
                erroreStato = imprevisto(e)
            } finally {
                aggiornando = false
            }
        }
    }

    private fun accogli(s: Stato) {
        stato = s
        erroreStato = null
        archivio.aggiorna(s.utente, s.azienda)
        // Keeps the saved copy in line with the fresh user and company; if it is null, it stays
        // null.
        salvato = salvato?.copy(utente = s.utente, azienda = s.azienda)
        if (!s.utente.gestisceTag) scheda = 0
    }

    /**
     * Una timbratura senza tag. Finché c'è un'informativa da leggere apre quella; all'inizio
     * di una pausa chiede prima il consenso alla posizione, se richiesto e non ancora dato.
     */
    fun premi(tipo: String) {
        if (stato?.informativa != null) {
            apriPagina(Indirizzi.INFORMATIVA)
            return
        }
        val posizione = stato?.posizione
        // Asks for consent only when location is requested and not yet answered either way.
        if (tipo == "inizio_pausa" && posizione != null && posizione.richiesta && posizione.consenso == null) {
            schermata = Schermata.Consenso(posizione, tipo)
            return
        }
        timbra(tipo, null, false)
    }

    /** Un tocco valido entro 15 secondi dal precedente non conta. */
    private fun timbraColTag(lettura: LetturaTag, chiudiApp: Boolean) {
        when (lettura) {
            is LetturaTag.Valido -> {
                // With ultimoTag at 100000 and now at 110000, the gap of 10000 is below 15000, so
                // the tap is ignored.
                if (SystemClock.elapsedRealtime() - ultimoTag < PAUSA_FRA_DUE_TOCCHI_MS) {
                    avviso = "Hai appena timbrato col tag: questo tocco non conta. Se serve davvero, riprova fra qualche secondo."
                    if (schermata !is Schermata.Fatto) allaHome()
                } else {
                    // The empty type leaves the kind of stamp to the tag reading.
                    timbra("", lettura, chiudiApp)
                }
            }
            LetturaTag.DaProgrammare -> {
                vibra(contesto, false)
                schermata = Schermata.Problema(
                    "Tag da programmare",
                    "Questo tag delle timbrature non è ancora programmato e non firma i tocchi. Avvisa l'ufficio.",
                )
            }
            LetturaTag.Estraneo -> {
                avviso = "Questo non sembra il tag delle timbrature."
                if (chiudiApp) allaHome()
            }
        }
    }


    /**
     * A null tocco means no tag was read, so picc and cmac go out as empty strings; chiudiApp is
     * only passed on to riuscita.
     */
    private fun timbra(tipo: String, tocco: LetturaTag.Valido?, chiudiApp: Boolean) {
        // The property is copied into a local, so the null check and the coroutine both use one
        // fixed reference.
        val api = api
        if (api == null || occupato) return
        // The flag is raised before launch, so a second call made right after this one returns at
        // the guard.
        occupato = true
        avviso = null
        val picc = tocco?.picc ?: ""
        val cmac = tocco?.cmac ?: ""
        // The retry reuses the original arguments, so an empty tipo is deduced again from fresh
        // state.
        val riprova = { timbra(tipo, tocco, chiudiApp) }
        schermata = Schermata.InCorso(if (tocco != null) "Leggo il tag..." else "Un momento...")
        // The value -1 means the rows were never counted; it is read only once partita is true,
        // and by then the count has been taken.
        var primaRighe = -1
        var previsto = tipo
        // Diventa vero appena la richiesta di timbratura parte verso il gestionale.
        var partita = false
        viewModelScope.launch {
            try {
                var attuale = withContext(Dispatchers.IO) { api.stato() }
                accogli(attuale)
                if (attuale.informativa != null) {
                    // An outstanding notice stops the flow before anything is signed;
                    // return@launch still reaches finally, which clears occupato.
                    apriPagina(Indirizzi.INFORMATIVA)
                    return@launch
                }
                primaRighe = attuale.oggi.timbrature.size
                var posizione: Coordinate? = null
                val richiesta = attuale.posizione
                // Location is sought only for a break start that the server requests and already
                // has consent for; if permission is refused, the request goes out without
                // coordinates.
                if (tipo == "inizio_pausa" && richiesta != null && richiesta.richiesta &&
                    richiesta.consenso == true
                ) {
                    val concesso = attivita?.permessoPosizione() ?: false
                    if (concesso) {
                        schermata = Schermata.InCorso("Cerco la posizione...")
                        posizione = posizioneArrotondata(contesto)
                        // The state is read again after the location wait, so the challenge and
                        // status used below come from after it.
                        attuale = withContext(Dispatchers.IO) { api.stato() }
                    }
                }
                // Senza un tipo esplicito si deduce il prossimo passo dallo stato di oggi.
                previsto = tipo.ifEmpty {
                    // For example, an empty tipo with today's state "pausa" gives "fine_pausa";
                    // any unknown state gives "entrata".
                    when (attuale.oggi.stato) {
                        "dentro" -> "uscita"
                        "pausa" -> "fine_pausa"
                        else -> "entrata"
                    }
                }
                schermata = Schermata.InCorso("Conferma con l'impronta")
                val firmatore = firmatore(
                    titoloConferma(previsto),
                    salvato?.let { "${it.utente.nome} ${it.utente.cognome}".trim() },
                )
                // scritturaFirmata gets the current challenge, a way to fetch a new one and the
                // payload to sign; partita turns true just before the write, so a later
                // IOException leaves the outcome unknown.
                val esito = scritturaFirmata(
                    firmatore,
                    attuale.sfida,
                    { api.stato().sfida },
                    { sfida -> Firme.timbra(sfida, tipo, picc, cmac) },
                ) { sfida, firma ->
                    partita = true
                    api.timbra(tipo, picc, cmac, posizione, sfida, firma)
                }
                riuscita(esito, tocco != null, chiudiApp)
            } catch (e: Annullata) {
                avviso = "Timbratura annullata: non \u00e8 stato registrato niente."
                schermata = Schermata.Home
            } catch (e: ErroreApi) {
                if (e.revocato) {
                    revocato()
                } else if (e.codice == "informativa") {
                    apriPagina(Indirizzi.INFORMATIVA)
                } else if (e.codice != "consenso") {
                    vibra(contesto, false)
                    // Per questi rifiuti ripetere la stessa timbratura non serve.
                    val definitivo = e.codice in setOf("rifiutata", "senza_tag", "tag")
                    schermata = Schermata.Problema(
                        if (e.codice == "tag") "Tocco non accettato" else "Timbratura non registrata",
                        e.message ?: "",
                        if (definitivo) null else riprova,
                    )
                } else {
                    // The refresh ignores its own failure, so the consent screen uses the newest
                    // location request when one is available.
                    runCatching { withContext(Dispatchers.IO) { api.stato() } }
                        .getOrNull()
                        ?.let { accogli(it) }
                    val posizione = stato?.posizione
                    schermata = if (posizione != null) {
                        Schermata.Consenso(posizione, tipo)
                    } else {
                        Schermata.Problema("Pausa non registrata", e.message ?: "")
                    }
                }
            } catch (e: IOException) {
                Log.w(TAG, "rete", e)
                // Se la richiesta era partita, si controlla se la timbratura è arrivata comunque.
                val oggi = if (partita) arrivataLoStesso(api, primaRighe, previsto) else null
                if (oggi != null) {
                    // A blank label falls back to the generic text for the row's type.
                    val azione = oggi.etichetta.ifBlank { Testi.azione(oggi.tipo) }
                    riuscita(
                        Esito(oggi.tipo, oggi.etichetta, oggi.ora, oggi.anomalia, "$azione alle ${oggi.ora}", false),
                        tocco != null,
                        chiudiApp,
                    )
                } else {
                    vibra(contesto, false)
                    schermata = Schermata.Problema(
                        "Il gestionale non risponde",
                        if (partita) {
                            "Non so se la timbratura \u00e8 arrivata: controlla l'elenco di oggi prima di riprovare."
                        } else {
                            "La timbratura non \u00e8 partita. Controlla la connessione e riprova."
                        },
                        riprova,
                    )
                }
            } catch (e: ChiaveInvalidata) {
                schermata = Schermata.Problema("Serve un nuovo collegamento", e.message ?: "", ricollega = true)
            } catch (e: ImprontaNonRiuscita) {
                vibra(contesto, false)
                schermata = Schermata.Problema("Impronta non riuscita", e.message ?: "", riprova)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic Exception branch never swallows it.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "imprevisto", e)
                vibra(contesto, false)
                schermata = Schermata.Problema("Timbratura non registrata", imprevisto(e), riprova)
            } finally {
                occupato = false
            }
        }
    }

    private fun riuscita(esito: Esito, daNfc: Boolean, chiudi: Boolean) {
        vibra(contesto, true)
        // elapsedRealtime counts from boot and ignores wall-clock changes.
        if (daNfc) ultimoTag = SystemClock.elapsedRealtime()
        schermata = Schermata.Fatto(esito, chiudi)
        // la prima chiusura dopo un tag viene ricordata anche nell'archivio
        if (chiudi && !tagGiaAperto) {
            // The archive is written first, then the in-memory flag, so later closings skip both
            // writes.
            archivio.tagGiaAperto = true
            tagGiaAperto = true
        }
        aggiorna()
    }

    // Dopo una timbratura rilegge lo stato e chiede a Riconcilia se la
    // timbratura risulta arrivata; null se manca la base di confronto o
    // la lettura non riesce.
    private suspend fun arrivataLoStesso(api: Api, righePrima: Int, tipo: String?): TimbraturaOggi? =
        when {
            // nessuna base di confronto
            righePrima < 0 -> null
            else -> {
                // Any failure of the read becomes null, which the caller treats as unknown
                // arrival.
                val dopo = runCatching {
                    withContext(Dispatchers.IO) { arrivataLoStessoDopoStato(api) }
                }.getOrNull()
                if (dopo == null) null
                else {
                    // The fresh state is taken in before comparing, so it is kept even when
                    // Riconcilia finds no match.
                    accogli(dopo)
                    Riconcilia.arrivata(righePrima, tipo, dopo.oggi)
                }
            }
        }

    /**
     * Any tipo outside the four known ones gets the generic title.
     */
    private fun titoloConferma(tipo: String): String = when (tipo) {
        "entrata" -> "Conferma l'entrata"
        "uscita" -> "Conferma l'uscita"
        "inizio_pausa" -> "Conferma l'inizio della pausa"
        "fine_pausa" -> "Conferma la fine della pausa"
        else -> "Conferma la timbratura"
    }

    fun fineEsito() {
        // Does nothing unless the current screen is Fatto, so a repeated call is harmless.
        val fatto = schermata as? Schermata.Fatto ?: return
        schermata = Schermata.Home
        // With no attached attivita the app stays open.
        if (fatto.chiudiApp) attivita?.chiudiDopoIlTag()
    }

    fun esciDalConsenso() {
        val daQui = (schermata as? Schermata.Consenso)?.poi
        // con una timbratura in sospeso si torna alla home, altrimenti alle impostazioni
        if (daQui != null) allaHome() else schermata = Schermata.Impostazioni
    }

    // riapre il foglio del consenso con la posizione corrente
    fun cambiaConsenso() {
        // Nothing happens without a known posizione; `poi` null means answering leads back to
        // settings.
        stato?.posizione?.let { schermata = Schermata.Consenso(it, null) }
    }

    fun allaHome() {
        schermata = Schermata.Home
        aggiorna()
    }

    // accettare o rifiutare l'informativa è una scrittura firmata

    fun rispondiConsenso(risposta: Boolean) {
        val consenso = schermata as? Schermata.Consenso ?: return
        val api = api ?: return
        // Check and set together: a second tap while a write is running is ignored.
        if (occupato) return
        occupato = true
        viewModelScope.launch {
            // Set only after the signed write succeeds; read after `finally` to pick the next
            // screen.
            var pending: Schermata.Consenso? = null
            try {
                scritturaFirmata(firmatore(
                    titolo = if (risposta) "Accetti l'informativa" else "Non accetti l'informativa",
                    sottotitolo = "Conferma la tua risposta",
                ), sfida = null, nuovaSfida = api::sfida,
                    messaggio = { nonce -> Firme.consenso(nonce, risposta, consenso.posizione.versione) },
                ) { nonce, firma -> api.consenso(risposta, consenso.posizione.versione, nonce, firma) }
                pending = consenso
            } catch (_: Annullata) {
                schermata = consenso
            } catch (e: ErroreApi) {
                when {
                    e.revocato -> revocato()
                    // il testo che hai letto è superato: rileggi quello attuale
                    e.codice == "versione" -> {
                        val fresco = runCatching {
                            withContext(Dispatchers.IO) { rispondiConsensoNuovoStato(api) }
                        }.getOrNull()
                        if (fresco != null) accogli(fresco)
                        // If the reread fails, the old posizione is kept but the changed-text
                        // message is still shown.
                        val posizione = fresco?.posizione ?: consenso.posizione
                        schermata = consenso.copy(posizione, avviso =
                            "Il testo dell'informativa è appena cambiato: rileggilo e rispondi di nuovo.")
                    }
                    else -> schermata = consenso.copy(avviso = e.message)
                }
            } catch (e: IOException) {
                Log.w(TAG, "rete", e)
                schermata = consenso.copy(avviso =
                    "Il gestionale non risponde: la risposta non è stata salvata. Riprova.")
            } catch (e: ChiaveInvalidata) {
                schermata = Schermata.Problema("Serve un nuovo collegamento", e.message.orEmpty(), ricollega = true)
            } catch (e: ImprontaNonRiuscita) {
                schermata = consenso.copy(avviso = e.message)
            } catch (e: CancellationException) {
                // Rethrown so the coroutine really stops instead of being caught by the generic
                // handler below.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "imprevisto", e)
                schermata = consenso.copy(avviso = imprevisto(e))
            } finally {
                // Cleared before the pending stamp is resumed, so the flag is free when `timbra`
                // is called.
                occupato = false
            }
            // riuscita: riprende la timbratura in sospeso o torna alle impostazioni
            pending?.poi?.let { timbra(it, null, false) }
            // `poi` null means the sheet was opened from settings, so that screen is shown again.
            if (pending != null && pending.poi == null) {
                schermata = Schermata.Impostazioni
                aggiorna()
            }
        }
    }

    /** Un tag appoggiato al telefono: sulla scheda dei tag si programma o si legge, altrimenti si timbra. */
    fun tagToccato(tag: Tag) {
        // The phase is read once, so every check below sees the same value even if faseTag changes
        // meanwhile.
        val fase = faseTag
        // This is false when salvato or utente is null, so without a saved user every touch falls
        // through to the clock-in path.
        val gestisceTag = scheda == 1 && salvato?.utente?.gestisceTag == true
        if (gestisceTag && fase is FaseTag.Appoggia) {
            programma(tag, fase)
            return
        }
        if (gestisceTag && fase is FaseTag.Lettura) {
            val letto = leggiTag(tag)
            // The tag is read before posting; only the assignment and vibration wait for the main
            // thread.
            principale.post {
                faseTag = letto
                vibra(contesto, letto.pronto)
            }
            return
        }
        // Sulla scheda dei tag si timbra solo dall'elenco o a lettura finita.
        if (gestisceTag && fase !is FaseTag.Elenco && fase !is FaseTag.Pronto && fase !is FaseTag.Letto) return
        // Il tag si legge qui; il risultato passa al thread principale.
        val tagLetto = Tocchi.leggi(indirizzoDelTag(tag))
        // The screen is checked when the runnable runs, not when the tag was read, so a touch that
        // lands on any other screen is dropped.
        principale.post {
            val scherm = schermata
            if (salvato != null && (scherm == Schermata.Home || scherm is Schermata.Fatto || scherm is Schermata.Problema))
                timbraColTag(tagLetto, false)
        }
    }

    fun toccoDaIntent(indirizzo: String) {
        // Only the last address received during Avvio is kept, because a later one overwrites the
        // earlier one.
        if (schermata == Schermata.Avvio) { toccoInAttesa = indirizzo; return }
        eseguiTocco(indirizzo)
    }

    private fun eseguiTocco(indirizzo: String) {
        if (salvato == null) {
            schermata = Schermata.Benvenuto("Per timbrare col tag collega prima il telefono: il QR te lo mostra l'ufficio.")
            return
        }
        timbraColTag(Tocchi.leggi(indirizzo), true)
    }

    /** Il primo indirizzo tra i record NDEF già letti dal tag, o null. */
    private fun indirizzoDelTag(tag: Tag): String? {
        // This uses the message cached when the tag was discovered, with no I/O. A non-NDEF tag, a
        // missing message, or records without a URI all give null.
        return Ndef.get(tag)?.cachedNdefMessage?.records?.firstNotNullOfOrNull { it.toUri()?.toString() }
    }

    /** Chiede al gestionale l'elenco dei tag registrati. */
    fun caricaTag() {
        // Without api, erroreTag keeps its old value.
        val api = api ?: return
        erroreTag = null
        viewModelScope.launch {
            try {
                elencoTag = withContext(Dispatchers.IO) { api.tag() }
            } catch (e: ErroreApi) {
                if (e.revocato) revocato() else erroreTag = e.message
            } catch (e: IOException) {
                Log.w(TAG, "rete", e)
                erroreTag = "Non riesco a raggiungere il gestionale: controlla la connessione."
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                Log.w(TAG, "imprevisto", e)
                erroreTag = imprevisto(e)
            }
        }
    }

    fun tornaAllElenco() { faseTag = FaseTag.Elenco; caricaTag() }

    /**
     * Before the list has loaded, the proposed name is computed from an empty list.
     */
    fun nuovoTag() { faseTag = FaseTag.Nome(Testi.nomeProposto(elencoTag?.tag?.map { it.nome } ?: emptyList())) }

    fun leggiUnTag() { faseTag = FaseTag.Lettura }

    fun continuaConNome(testo: String) {
        val nome = faseTag as? FaseTag.Nome ?: return
        val api = api ?: return
        val elenco = elencoTag
        // On a DatoNonValido, the phase keeps the raw typed text along with the validation
        // message.
        val nomePulito = try {
            Testi.nomeTag(testo, elenco?.tag?.map { it.nome } ?: emptyList())
        } catch (e: DatoNonValido) {
            faseTag = nome.copy(testo, e.message)
            return
        }
        if (nfc == Nfc.ASSENTE) {
            faseTag = nome.copy(nomePulito, "Questo telefono non ha l'NFC: i tag si programmano con un telefono che ce l'ha.")
            return
        }
        if (elenco == null || !it.lanlelia.crm.nfc.Ndef.modelloValido(elenco.urlModello)) {
            faseTag = nome.copy(nomePulito, "Il gestionale non ha mandato l'indirizzo da scrivere nel tag: torna all'elenco e riprova.")
            return
        }
        // Una sola preparazione per volta.
        if (occupato) return
        occupato = true
        viewModelScope.launch {
            try {
                val firmatore = firmatore("Prepara il tag «$nomePulito»", "Il gestionale genera e salva le sue chiavi")
                val chiavi = scritturaFirmata(
                    firmatore,
                    null,
                    { api.sfida() },
                    { sfida -> Firme.chiavi(sfida) },
                    { sfida, firma -> api.chiaviTag(sfida, firma) },
                )
                // From here, the next tag touched on the tags tab goes to programma with this name
                // and result.
                faseTag = FaseTag.Appoggia(nomePulito, chiavi)
            } catch (e: Annullata) {
                // Cancelling returns to Nome with the cleaned name and no error.
                faseTag = nome.copy(nomePulito)
            } catch (e: ErroreApi) {
                if (e.revocato) revocato() else faseTag = nome.copy(nomePulito, e.message)
            } catch (e: IOException) {
                Log.w(TAG, "rete", e)
                faseTag = nome.copy(nomePulito, "Il gestionale non risponde: controlla la connessione e riprova.")
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                Log.w(TAG, "imprevisto", e)
                faseTag = nome.copy(nomePulito, leggibile(e))
            } finally { occupato = false }
        }
    }

    /**
     * Talks to the tag directly and only reports results by posting, so the NFC exchange never
     * touches screen state. Any failure brings back the Appoggia phase with an error, and the user
     * can tap the tag again.
     */
    private fun programma(tag: Tag, fase: FaseTag.Appoggia) {
        // With no template URL loaded it returns without changing the phase or vibrating.
        val urlModello = elencoTag?.urlModello ?: return
        val isodep = IsoDep.get(tag) ?: run {
            principale.post {
                vibra(contesto, false)
                faseTag = fase.copy(errore = "Questo tag non è un NTAG 424 DNA: per le timbrature serve quello.")
            }
            return
        }
        val chiavi = fase.chiavi
        var colpi = 0
        // Progress starts at 0 steps. Each callback below posts the step label with a running
        // count: 1, 2, 3 and so on.
        principale.post { faseTag = FaseTag.Programmazione(fase.nome, "Comincio", 0) }
        try {
            isodep.connect()
            isodep.timeout = 3000
            val rete = Ntag424({ isodep.transceive(it) }, SecureRandom())
            // Authenticates with the factory keys and replaces them with the phase's K0, K1 and
            // K2, which are decoded from hex.
            val esito = Programmatore.programma(
                rete, tag.id,
                urlModello,
                Programmatore.Chiavi.fabbrica(),
                Programmatore.Chiavi(
                    Ev2.daHex(chiavi.k0),
                    Ev2.daHex(chiavi.k1),
                    Ev2.daHex(chiavi.k2)
                )
            ) { passo ->
                colpi++
                // Il numero del passo va fissato ora: il post gira più tardi.
                val fatti = colpi
                principale.post { faseTag = FaseTag.Programmazione(fase.nome, passo, fatti) }
            }
            // The success vibration comes first, because the tag can already be lifted. registra
            // then gets the result explicitly instead of reading faseTag.
            principale.post {
                vibra(contesto, true) // si stacca ora, la registrazione si fa dopo.
                registra(FaseTag.Registrazione(fase.nome, esito, chiavi))
            }
        } catch (e: IOException) {
            Log.w(TAG, "rete", e)
            principale.post {
                vibra(contesto, false)
                faseTag = fase.copy(errore = "Il tag si è allontanato. Riappoggialo e tienilo fermo: il giro riprende da dove si era fermato, senza danni.")
            }
        } catch (e: Ev2.ErroreTag) {
            // Status word 0x91AE gets a dedicated explanation. Any other tag status shows the
            // exception's own message.
            val motivo = if (e.sw == 0x91AE)
                "Questo tag ha già chiavi diverse da quelle di fabbrica (programmato altrove?). Usa un tag nuovo, o riprogrammalo dalla pagina dei tag del gestionale."
            else e.message
            principale.post {
                vibra(contesto, false)
                faseTag = fase.copy(errore = motivo)
            }
        } catch (e: IllegalArgumentException) {
            principale.post {
                vibra(contesto, false)
                faseTag = fase.copy(errore = e.message)
            }
        } catch (e: Exception) {
            Log.w(TAG, "imprevisto", e)
            principale.post {
                vibra(contesto, false)
                faseTag = fase.copy(errore = imprevisto(e))
            }
        } finally {
            // A failure while closing is swallowed so that it cannot replace the outcome already
            // posted.
            try { isodep.close() } catch (_: Throwable) {}
        }
    }

    /** Registra nel gestionale il tag appena programmato, con una scrittura firmata. */
    fun registra(fase: FaseTag.Registrazione = faseTag as FaseTag.Registrazione) {
        val api = api ?: return
        // occupato makes a second call a no-op until the coroutine's finally block clears it.
        if (occupato) return
        occupato = true
        // Clears the previous error so that a retry starts from a clean phase.
        faseTag = fase.copy(errore = null)
        val esito = fase.esito
        viewModelScope.launch {
            try {
                val firmatore = firmatore(
                    "Registra il tag «${fase.nome}»",
                    "Il tag è programmato: puoi staccarlo"
                )
                // The signed write fetches a nonce from api.sfida, signs the uid, name and key-set
                // id against it, then sends that together with picc and cmac from the programming
                // result.
                val nome = scritturaFirmata(
                    firmatore,
                    null,
                    { api.sfida() },
                    { nonce -> Firme.registraTag(nonce, esito.uid, fase.nome, fase.chiavi.id) },
                    { nonce, firma -> api.registraTag(fase.nome, esito.uid, esito.picc, esito.cmac, fase.chiavi.id, nonce, firma) },
                )
                faseTag = FaseTag.Pronto(nome, esito.uid)
                caricaTag() // c'è un TagRegistrato nuovo nell'elenco
            } catch (e: Annullata) {
                faseTag = fase.copy(errore = "Registrazione annullata: il tag è programmato ma il gestionale non lo conosce ancora.")
            } catch (e: ErroreApi) {
                // A revoked credential goes to revocato() and shows no message.
                if (e.revocato) revocato() else faseTag = fase.copy(errore = e.message)
            } catch (e: IOException) {
                Log.w(TAG, "rete", e)
                faseTag = fase.copy(errore = "Il gestionale non risponde: controlla la connessione e riprova.")
            } catch (e: CancellationException) {
                throw e // la cancellazione della coroutine va propagata, non mostrata come errore
            } catch (e: Exception) {
                Log.w(TAG, "imprevisto", e)
                faseTag = fase.copy(errore = leggibile(e))
            } finally {
                // Runs on success, on error and on cancellation, so the guard never stays stuck.
                occupato = false
            }
        }
    }

    /**
     * Reads the tag without authenticating and turns it into label/value rows for the screen. The
     * tag's URL is checked by Tocchi.leggi.
     */
    private fun leggiTag(tag: Tag): FaseTag.Letto {
        val uid = Ev2.hex(tag.id)
        val url = indirizzoDelTag(tag)
        val esito = Tocchi.leggi(url)
        // The UID comparison ignores case, so "04A1" matches "04a1".
        val registrato = elencoTag?.tag?.firstOrNull { it.uid.equals(uid, ignoreCase = true) }
        val valido = esito is LetturaTag.Valido
        val voci = listOf(
            "UID" to uid,
            "Tipo" to if (IsoDep.get(tag) != null) "NTAG 424 DNA o compatibile" else "Tag semplice, non adatto alle timbrature",
            "Indirizzo" to (url?.substringBefore('?') ?: "Nessuno"),
            "Firma del tocco" to when (esito) {
                is LetturaTag.Valido -> "Presente: il codice cambia a ogni tocco"
                LetturaTag.DaProgrammare -> "Assente: il tag non è programmato"
                LetturaTag.Estraneo -> "No"
            },
            "In questo gestionale" to (registrato?.let { "Registrato come «${it.nome}»" + if (!it.attivo) " (spento)" else "" } ?: "Non registrato"),
        )
        // All three conditions are needed. For example, a registered, active tag whose touch
        // signature is missing gives "Tag letto" with pronto set to false.
        val pronto = registrato != null && registrato.attivo && valido
        return FaseTag.Letto(if (pronto) "Tag «${registrato!!.nome}» pronto" else "Tag letto", voci, pronto)
    }

    /**
     * The old settings error is cleared before the settings screen is shown.
     */
    fun apriImpostazioni() {
        erroreImpostazioni = null
        schermata = Schermata.Impostazioni
    }

    /** Porta via questo telefono chiedendolo al gestionale. */
    fun scollega() {
        // With no api there is nothing to send, so the call returns silently. The busy check after
        // it ignores a second tap while the first exchange is still running.
        val a = api ?: return
        if (occupato) return
        // This is set before launch, so it is already true when this method returns. The finally
        // block clears it on every outcome, including cancellation.
        occupato = true
        erroreImpostazioni = null
        viewModelScope.launch {
            try {
                val f = firmatore("Scollega questo telefono", null)
                // a.sfida() supplies the challenge, Firme.scollega builds from it what is signed,
                // and a.scollega receives the challenge and the signature.
                scritturaFirmata(
                    f,
                    null,
                    { a.sfida() },
                    { sfida -> Firme.scollega(sfida) },
                    { sfida, firma -> a.scollega(sfida, firma) },
                )
                // This is reached only when the signed write returned without throwing.
                dimentica("Telefono scollegato. Per timbrare di nuovo serve un nuovo QR dall'ufficio.")
            } catch (_: Annullata) {
                // lasciato stare
            } catch (e: ErroreApi) {
                // Se il telefono risultava gia' tolto dal gestionale l'effetto e' lo stesso:
                // allora si porta via anche qui.
                if (e.revocato) {
                    dimentica("Telefono scollegato.")
                } else {
                    erroreImpostazioni = e.message
                }
            } catch (e: IOException) {
                // Senza rete il gestionale non ha saputo nulla: il telefono risulta ancora collegato.
                Log.w(TAG, "rete", e)
                erroreImpostazioni =
                    "Il gestionale non risponde, quindi il telefono risulta ancora collegato. " +
                        "Riprova, oppure scollegalo solo da qui e chiedi all'ufficio di revocarlo."
            } catch (e: ChiaveInvalidata) {
                // An invalidated key also forgets the link, showing the exception's own message.
                dimentica(e.message)
            } catch (e: ImprontaNonRiuscita) {
                erroreImpostazioni = e.message
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of falling into
                // the generic Exception branch.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "imprevisto", e)
                erroreImpostazioni = imprevisto(e)
            } finally {
                occupato = false
            }
        }
    }

    /** Toglie il collegamento da qui senza chiedere nulla al gestionale. */
    fun scollegaSoloQui() {
        dimentica("Collegamento tolto da questo telefono. Chiedi all'ufficio di revocarlo dal gestionale.")
    }

    fun ricollega() {
        // Forgets the link without leaving any message.
        dimentica(null)
    }

    /** Il gestionale ha revocato questo telefono. */
    internal fun revocato() {
        dimentica(
            "Questo telefono è stato scollegato dal gestionale. " +
                "Per timbrare di nuovo chiedi all'ufficio un nuovo QR.",
        )
    }

    /** Apre una delle pagine di questo telefono accedendo con la sua stessa chiave. */
    fun apriPagina(percorso: String, nuovoIngresso: Boolean = false) {
        val s = salvato ?: return
        // When Indirizzi.percorso returns null, the page falls back to "/timbra".
        val verso = Indirizzi.percorso(percorso) ?: Indirizzi.PAGINA_APP
        pagine.origine = s.origine
        titoloPagina = ""

        // Entrati da poco: la sessione web e' ancora buona, si ricarica solo la pagina.
        if (!nuovoIngresso && ultimoIngresso > 0 &&
            (SystemClock.elapsedRealtime() - ultimoIngresso) < VALIDITA_INGRESSO_MS
        ) {
            // This is the reuse path: within 540_000 ms of the last successful login, no new
            // exchange is made. For example, a login at elapsed time 1_000_000 is reused for calls
            // up to 1_539_999.
            schermata = Schermata.Pagina(verso)
            // Loading is posted to the main handler. If no activity exists when it runs, nothing
            // loads, even though the screen already shows Pagina.
            principale.post {
                val a = attivita ?: return@post
                pagine.prepara(a)
                pagine.carica(verso)
            }
            return
        }

        val a = api ?: return
        // This guard exists only on the new-exchange path, so a second call made during an
        // exchange returns with no effect.
        if (scambioInCorso) return
        scambioInCorso = true
        // Si azzera prima di provare: finche' l'ingresso non riesce non vale come recente.
        ultimoIngresso = 0L
        viewModelScope.launch {
            try {
                val f = firmatore("Apri le tue pagine", "Conferma che sei tu")
                val risposta = scritturaFirmata(
                    f,
                    null,
                    { a.sfida() },
                    Firme::sessioneWeb,
                    { sfida, firma -> a.sessioneWeb(sfida, firma) },
                )

                // The timestamp is stored only after success, so the reuse window starts from this
                // moment.
                ultimoIngresso = SystemClock.elapsedRealtime()
                schermata = Schermata.Pagina(verso)
                val aperta = attivita
                if (aperta != null) {
                    // prepara runs only when an activity is present. entra is called with the
                    // server reply either way.
                    pagine.prepara(aperta)
                }
                pagine.entra(risposta, verso)
            } catch (e: Annullata) {
                // Only a page screen is replaced by Home; any other screen stays as it is.
                if (schermata is Schermata.Pagina) schermata = Schermata.Home
            } catch (e: ErroreApi) {
                if (e.revocato) {
                    revocato()
                } else {
                    schermata = Schermata.Problema("Pagina non aperta", e.message.orEmpty())
                }
            } catch (e: IOException) {
                Log.w(TAG, "rete", e)
                // The retry passes nuovoIngresso = true so that it always runs a fresh exchange.
                schermata = Schermata.Problema(
                    "Pagina non aperta",
                    "Non riesco a raggiungere il gestionale: controlla la connessione.",
                    { apriPagina(verso, nuovoIngresso = true) },
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "imprevisto", e)
                schermata = Schermata.Problema("Pagina non aperta", leggibile(e))
            } finally {
                // This frees the guard on every outcome, so a later call can start a new exchange.
                scambioInCorso = false
            }
        }
    }
}
