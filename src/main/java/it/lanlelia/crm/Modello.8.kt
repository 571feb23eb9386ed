/*
 * Drives NFC work for the CRM screen: it programs an NTAG 424 DNA tag with the template URL and
 * new keys, registers the programmed tag with the management server through a signed write, and
 * describes a tag that was just read. Programming talks to the tag and hands every change of
 * faseTag to the main thread through principale. Success chains straight into registra, which
 * works in viewModelScope. The occupato flag stops a second registration while one is still
 * running.
 */
package it.lanlelia.crm

import android.app.Application
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.lanlelia.crm.nfc.Ev2
import it.lanlelia.crm.nfc.Ntag424
import it.lanlelia.crm.nfc.Programmatore
import kotlinx.coroutines.launch
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.CancellationException

class Modello(app: Application) : AndroidViewModel(app) {

    // Stato interno del NFC
    @Volatile
    internal var occupato = false
    /**
     * Handler on the main looper. programma sends every faseTag change and vibration through it,
     * so they run on the main thread in the order they were posted.
     */
    private val principale = Handler(Looper.getMainLooper())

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
                    Ev2.daHex(chiavi.K0),
                    Ev2.daHex(chiavi.K1),
                    Ev2.daHex(chiavi.K2)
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
            Log.w("crm", "rete", e)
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
            Log.w("crm", "imprevisto", e)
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
                val secondo = firmatore(
                    "Registra il tag «${fase.nome}»",
                    "Il tag è programmato: puoi staccarlo"
                )
                // The signed write fetches a nonce from api.sfida, signs the uid, name and key-set
                // id against it, then sends that together with picc and cmac from the programming
                // result.
                val tag = scritturaFirmata(
                    secondo,
                    null,
                    { api.sfida() },
                    { nonce -> Firme.registraTag(nonce, esito.uid, fase.nome, fase.chiavi.id) },
                    { nonce, firma -> api.registraTag(fase.nome, esito.uid, esito.picc, esito.cmac, fase.chiavi.id, nonce, firma) },
                )
                faseTag = FaseTag.Pronto(tag, esito.uid)
                caricaTag() // c'è un TagRegistrato nuovo nell'elenco
            } catch (e: Annullata) {
                faseTag = fase.copy(errore = "Registrazione annullata: il tag è programmato ma il gestionale non lo conosce ancora.")
            } catch (e: ErroreApi) {
                // A revoked credential goes to revocato() and shows no message.
                if (e.revocato) revocato() else faseTag = fase.copy(errore = e.message)
            } catch (e: IOException) {
                Log.w("crm", "rete", e)
                faseTag = fase.copy(errore = "Il gestionale non risponde: controlla la connessione e riprova.")
            } catch (e: CancellationException) {
                throw e // la cancellazione della coroutine va propagata, non mostrata come errore
            } catch (e: Exception) {
                Log.w("crm", "imprevisto", e)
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

}
