/*
 * Routes what the phone receives from NFC tags and tag links, and drives the tag-management steps
 * in faseTag. On the tags tab, depending on the phase, a touch either goes to programma or is read
 * into a new phase; elsewhere, the tag's address goes to timbraColTag. Tag reads run on the
 * calling thread, and their results are posted to the main looper through principale. caricaTag
 * fills elencoTag. continuaConNome checks the name, NFC and template URL in that order, then runs
 * one signed preparation at a time, guarded by occupato.
 */
package it.lanlelia.crm

import android.app.Application
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Modello(application: Application) : AndroidViewModel(application) {

    /**
     * Volatile, so a read from any thread sees the latest value. It is cleared in the finally
     * block on every outcome, so a failed preparation never leaves it stuck.
     */
    @Volatile
    internal var occupato = false

    /**
     * faseTag, schermata and the vibration are touched only inside runnables posted here, never
     * directly from the thread that read the tag.
     */
    private val principale = Handler(Looper.getMainLooper())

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

    /** Indirizzo arrivato durante l'avvio, tenuto da parte finché l'avvio non è finito. */
    private var toccoInAttesa: String? = null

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
                Log.w("crm", "rete", e)
                erroreTag = "Non riesco a raggiungere il gestionale: controlla la connessione."
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                Log.w("crm", "imprevisto", e)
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
                val chiesta = firmatore("Prepara il tag «$nomePulito»", "Il gestionale genera e salva le sue chiavi")
                val tag = scritturaFirmata(
                    chiesta,
                    null,
                    { api.sfida() },
                    { s -> Firme.chiavi(s) },
                    { s, p -> api.chiaviTag(s, p) },
                )
                // From here, the next tag touched on the tags tab goes to programma with this name
                // and result.
                faseTag = FaseTag.Appoggia(nomePulito, tag)
            } catch (e: Annullata) {
                // Cancelling returns to Nome with the cleaned name and no error.
                faseTag = nome.copy(nomePulito)
            } catch (e: ErroreApi) {
                if (e.revocato) revocato() else faseTag = nome.copy(nomePulito, e.message)
            } catch (e: IOException) {
                Log.w("crm", "rete", e)
                faseTag = nome.copy(nomePulito, "Il gestionale non risponde: controlla la connessione e riprova.")
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                Log.w("crm", "imprevisto", e)
                faseTag = nome.copy(nomePulito, leggibile(e))
            } finally { occupato = false }
        }
    }
}
