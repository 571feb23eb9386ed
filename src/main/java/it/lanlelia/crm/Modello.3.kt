/*
 * Pairs the phone with a server and then confirms the pairing with a fingerprint signature.
 * collega refuses to start while a pairing is running or one is already saved, runs the remote
 * pairing and its completion on the IO dispatcher, rereads the archive and shows the Conferma
 * screen. conferma signs a test message: success leads to Home, a user cancel returns to Conferma
 * without an error, and any other failure shows a readable error. A failed pairing deletes the key
 * only if nothing was saved, then goes back to the manual or welcome screen with a message.
 */
package it.lanlelia.crm

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Modello(application: Application) : AndroidViewModel(application) {

    /** Collega il telefono al server indicato da [c], poi passa alla conferma con l'impronta. */
    private fun collega(c: Collegamento, daManuale: Boolean, indirizzo: String, codice: String) {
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
                    val collegato = withContext(Dispatchers.IO) { collegatoRemoto(c, nomeTelefono) }
                    withContext(Dispatchers.IO) { completaCollegamento(c, collegato, nomeTelefono) }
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
                    Log.w("crm", "rete", e)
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
                    Log.w("crm", "imprevisto", e)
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
                Log.w("crm", "imprevisto", e)
                schermata = conferma.copy(errore = leggibile(e))
            }
        }
    }

}
