/*
 * Builds the scrolling main screen from the model, top to bottom. It shows optional error, update
 * and notice cards, then the state card, the NFC prompt, one button per action, and the schede.
 * After those come a link to the user's pages and a card of read-only fields. Each optional card
 * appears only while its model field is non-null.
 */
package it.lanlelia.crm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Scheda a scorrimento, stato sopra e comandi sotto. */
@Composable
internal fun SchedaTimbra(modello: Modello, padding: PaddingValues) {
    // While modello.stato is null the whole list is skipped, and that includes the error card.
    val stato = modello.stato ?: return
    val contesto = LocalContext.current
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        modello.errore?.let {
            item {
                ErroreItem(it)
            }
        }

        modello.aggiornamento?.let { nuova ->
            item {
                AggiornamentoItem(nuova, modello, contesto)
            }
        }

        modello.avviso?.let { testo ->
            item {
                AvvisoItem(testo, modello)
            }
        }

        item {
            StatoItem(stato, modello)
        }

        // The NFC prompt shows for every NFC state except SPENTO.
        if (modello.nfc != Nfc.SPENTO) {
            item {
                NfcItem(modello, contesto)
            }
        }

        // The keys are the action codes, so a code repeated in stato.azioni makes LazyColumn
        // throw. AZIONI.getValue throws for a code missing from AZIONI. Only "entrata" is
        // highlighted. Every button is disabled while modello.inCorso is true.
        items(stato.azioni, key = { it }) { codice ->
            AzioneBottone(
                etichetta = AZIONI.getValue(codice).etichetta,
                evidenziato = codice == "entrata",
                abilitato = !modello.inCorso,
                onClick = PremiAzione(modello, codice),
            )
        }

        // The "scheda " prefix keeps these keys apart from the action keys in the same list. For
        // example, action "7" and scheda id 7 give the keys "7" and "scheda 7".
        items(stato.schede, key = { "scheda " + it.id }) { scheda ->
            SchedaDelGestionale(scheda) { modello.apriPagina(scheda.link) }
        }

        // The link appears only when stato.pagine is non-null, and that value is passed to
        // apriPagina.
        stato.pagine?.let { item { TextButton(onClick = { modello.apriPagina(it) }) { Text("Le tue pagine") } } }

        item {
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                ),
                shape = RoundedCornerShape(16.dp),
            ) {
                Column(
                    Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One CampoDaLeggere per entry of stato.dati, in list order. An empty list
                    // leaves the card empty.
                    stato.dati.forEach { CampoDaLeggere(it) }
                }
            }
        }

        item { Spacer(Modifier.height(4.dp)) }
    }
}
