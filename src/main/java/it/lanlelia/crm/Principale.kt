package it.lanlelia.crm

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Il punto dove il telefono e il modello si parlano: permessi, NFC, notifiche, documenti, attività. */
class Principale : FragmentActivity() {
    private val modello: Modello by viewModels()
    private var nfc: NfcAdapter? = null

    /** Solo il dialogo biometrico di Android si aspetta una FragmentActivity: è l'unico uso. */
    lateinit var impronta: BiometricPrompt
        private set

    /** Il risultato della richiesta di permesso completa l'attesa aperta nel modello. */
    private val chiediPermesso =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            modello.permesso.completa(it)
        }

    /** Spegnere o accendere l'NFC aggiorna lo stato del lettore, senza altri tocchi. */
    private val cambioNfc = object : BroadcastReceiver() {
        override fun onReceive(contesto: Context, intento: Intent) {
            accendiLettore()
        }
    }

    /** Il selettore del telefono restituisce i file scelti al modello. */
    private val sceltaFile =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            modello.fileScelti.completa(
                WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data)
            )
        }

    /** Il permesso alle notifiche, che Android 13 chiede a parte. */
    private val chiediNotifiche =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    /** Dove il documento scaricato finisce quando lo si vuole tenere. */
    private val salvaDocumento =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The pending file is cleared before the result is checked, so a cancelled or failed
            // save never leaves a stale file for the next one.
            val file = modello.documentoDaSalvare
            modello.documentoDaSalvare = null
            val dove = it.data?.data
            if (it.resultCode != Activity.RESULT_OK || file == null || dove == null) return@registerForActivityResult
            lifecycleScope.launch {
                val salvato = withContext(Dispatchers.IO) {
                    try {
                        // openOutputStream can return null; that yields null here, which the
                        // comparison turns into false, the same as an exception.
                        contentResolver.openOutputStream(dove)?.use { uscita ->
                            FileInputStream(file).use { entrata -> entrata.copyTo(uscita) }
                        } != null
                    } catch (_: IOException) {
                        false
                    } catch (_: SecurityException) {
                        false
                    }
                }
                avviso(if (salvato) "Documento salvato." else "Il documento non si è salvato.")
            }
        }

    override fun onCreate(stato: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(stato)
        nfc = NfcAdapter.getDefaultAdapter(this)
        impronta = BiometricPrompt(
            this, ContextCompat.getMainExecutor(this), Impronta.callback(modello.impronta),
        )
        // Set before setContent and daIntent, so the model can already reach this activity while
        // handling the first intent.
        modello.attivita = this
        setContent { App(modello) }
        // Solo alla prima creazione: dopo una ricreazione l'intento è già stato gestito.
        if (stato == null) daIntent(intent)
        // Ogni accensione fa pulizia: i documenti scaduti spariscono.
        lifecycleScope.launch(Dispatchers.IO) {
            Scaricati.pulisci(Scaricati.cartella(filesDir))
        }
    }

    override fun onNewIntent(intento: Intent) {
        super.onNewIntent(intento)
        // Keeps getIntent in step with the latest intent instead of the one that first started the
        // activity.
        setIntent(intento)
        daIntent(intento)
    }

    private fun daIntent(intento: Intent?) {
        if (intento?.action == NfcAdapter.ACTION_NDEF_DISCOVERED) {
            // An NDEF intent without data is ignored.
            val indirizzo = intento.dataString ?: return
            modello.toccoDaIntent(indirizzo)
        }
        // Un tocco sulla notifica apre la pagina indicata, se il suo segno è riconosciuto.
        if (intento?.action == Promemoria.APRI_PAGINA) {
            Notifiche.paginaDelTocco(
                intento.getStringExtra("link"),
                intento.getStringExtra("segno"),
                Promemoria.segno(this),
            )?.let { modello.apriDaNotifica(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered in every onResume and unregistered in every onPause: the two calls must stay
        // paired, since unregistering a receiver that is not registered throws.
        ContextCompat.registerReceiver(
            this, cambioNfc, IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        accendiLettore()
        // The refresh on return happens only on the Home screen.
        if (modello.schermata == Schermata.Home) modello.aggiorna()
    }

    private fun accendiLettore() {
        val adattatore = nfc
        modello.nfc = when {
            adattatore == null -> Nfc.ASSENTE
            !adattatore.isEnabled -> Nfc.SPENTO
            else -> Nfc.ACCESO
        }
        if (adattatore != null && adattatore.isEnabled) {
            // Reader mode is on only while the activity is resumed and the adapter is enabled, and
            // only NFC-A tags are delivered; onPause turns it off again.
            adattatore.enableReaderMode(this, { tag -> modello.tagToccato(tag) }, NfcAdapter.FLAG_READER_NFC_A, null)
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(cambioNfc)
        // Any failure while turning reader mode off is swallowed, so onPause always completes.
        runCatching { nfc?.disableReaderMode(this) }
    }

    override fun onDestroy() {
        // Solo l'attività attuale si stacca dal modello: una nuova può essere già partita
        // prima che la vecchia muoia.
        if (modello.attivita === this) {
            modello.attivita = null
            modello.pagine.staccaAttivita()
            // Una rotazione ricrea l'attività: le attese restano aperte.
            if (!isChangingConfigurations) modello.chiudiAttese()
        }
        super.onDestroy()
    }

    /** Chiede la posizione approssimativa; se già concessa, risponde subito. */
    suspend fun permessoPosizione(): Boolean = chiedi(Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Chiede il permesso della fotocamera; se già concesso, risponde subito. */
    suspend fun permessoFotocamera(): Boolean = chiedi(Manifest.permission.CAMERA)

    private suspend fun chiedi(permesso: String): Boolean {
        // An already granted permission answers true without touching the model's wait.
        if (ContextCompat.checkSelfPermission(this, permesso) == PackageManager.PERMISSION_GRANTED) return true
        // When no wait can be opened, the answer is false and no permission dialog is shown.
        val attesa = modello.permesso.apri() ?: return false
        // The wait is opened before launching, so the result callback always finds it to complete.
        chiediPermesso.launch(permesso)
        return attesa.await()
    }

    /** Il selettore del telefono. False se non può partire: il chiamante non deve aspettare nulla. */
    fun scegliFile(intento: Intent): Boolean = try {
        sceltaFile.launch(intento); true
    } catch (_: ActivityNotFoundException) {
        false
    }

    /** Su Android 13 e oltre chiede il permesso alle notifiche, se manca. */
    fun permessoNotifiche() {
        // POST_NOTIFICATIONS exists only from Android 13; below it nothing is asked, and the
        // answer is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !Promemoria.permesso(this)
        ) {
            chiediNotifiche.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun avviso(testo: String) {
        Toast.makeText(this, testo, Toast.LENGTH_LONG).show()
    }

    /** Capita anche con l'attività già uscita: il processo resta vivo e la finestra no. */
    fun documentoScaricato(file: File, tipo: String) {
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(file.name)
            .setMessage("Il documento resta solo nell'app, per 7 giorni.")
            .setPositiveButton("Apri") { _, _ -> apriDocumento(file, tipo) }
            .setNeutralButton("Salva in Download") { _, _ -> salvaInDownload(file, tipo) }
            .setNegativeButton("Chiudi", null)
            .show()
    }

    private fun apriDocumento(file: File, tipo: String) {
        // The authority must match the FileProvider declared with the package name plus
        // ".documenti", or getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.documenti", file)
        val intento = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, tipo)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intento)
        } catch (_: ActivityNotFoundException) {
            avviso("Nessuna app del telefono apre questo tipo di documento: salvalo in Download.")
        }
    }

    /** Il documento nella cartella del telefono, se si vuole tenerlo oltre i 7 giorni. */
    private fun salvaInDownload(file: File, tipo: String) {
        // Set before the picker starts, so the result callback knows which file to copy; cleared
        // again if it cannot start.
        modello.documentoDaSalvare = file
        val intento = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(tipo)
            .putExtra(Intent.EXTRA_TITLE, file.name)
        try {
            salvaDocumento.launch(intento)
        } catch (_: ActivityNotFoundException) {
            modello.documentoDaSalvare = null
            avviso("Il telefono non ha il selettore dei documenti.")
        }
    }

    /** Manda l'app in secondo piano dopo il tag. */
    fun chiudiDopoIlTag() {
        // Passing true moves the whole task back even when this activity is not its root.
        moveTaskToBack(true)
    }
}
