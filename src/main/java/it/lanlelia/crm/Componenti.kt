package it.lanlelia.crm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** L'app intera: il tema attorno alla schermata del momento. */
@Composable
fun App(modello: Modello) {
    Tema {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            AppContenuto(modello)
        }
    }
}

/** Un'azione del pulsante: per ora solo la sua etichetta. */
internal class Azione(val etichetta: String)

/** Le azioni che il gestionale può proporre, per codice. */
internal val AZIONI: Map<String, Azione> =
    listOf("entrata", "uscita", "inizio_pausa", "fine_pausa").associateWith { Azione(Testi.azione(it)) }

/** Colonna a scorrimento per le schermate senza barra: margini di sistema e 24 dp attorno. */
@Composable
internal fun Colonna(contenuto: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = contenuto,
    )
}

/** Un riquadro colorato con icona, titolo facoltativo, testo e un'azione sotto. */
@Composable
fun Riquadro(
    colore: Color,
    coloreContenuto: Color,
    icona: ImageVector,
    modifier: Modifier = Modifier,
    titolo: String? = null,
    testo: String,
    azione: (@Composable () -> Unit)? = null,
) {
    val forma = RoundedCornerShape(16.dp)
    Surface(
        modifier = Modifier.fillMaxWidth().clip(forma).then(modifier),
        shape = forma,
        color = colore,
        contentColor = coloreContenuto,
    ) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Icon(icona, contentDescription = null)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                titolo?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
                Text(testo, style = MaterialTheme.typography.bodyMedium)
                azione?.invoke()
            }
        }
    }
}

/** Un errore, nei colori di errore del tema. */
@Composable
fun RiquadroErrore(
    messaggio: String,
    modifier: Modifier = Modifier,
    titolo: String? = null,
    azione: (@Composable () -> Unit)? = null,
) {
    Riquadro(
        colore = MaterialTheme.colorScheme.errorContainer,
        coloreContenuto = MaterialTheme.colorScheme.onErrorContainer,
        icona = Icons.Default.ErrorOutline,
        modifier = modifier,
        titolo = titolo,
        testo = messaggio,
        azione = azione,
    )
}

/** La barra in alto con la freccia per tornare indietro. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarraConIndietro(titolo: String, onIndietro: () -> Unit) {
    TopAppBar(
        title = { Text(titolo, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = onIndietro) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Indietro")
            }
        },
    )
}

/** Una voce delle impostazioni: etichetta piccola sopra, valore sotto. */
@Composable
fun Voce(etichetta: String, valore: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Text(
            etichetta,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(valore, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Una riga etichetta → valore, solo da leggere. */
@Composable
fun CampoDaLeggere(riga: Pair<String, String>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            riga.first,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            riga.second,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
        )
    }
}

/** Il pulsante grande di un'azione: pieno se evidenziato, tonale altrimenti. */
@Composable
fun AzioneBottone(etichetta: String, evidenziato: Boolean, abilitato: Boolean, onClick: () -> Unit) {
    val modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp)
    val forma = RoundedCornerShape(18.dp)
    val testo: @Composable () -> Unit = { Text(etichetta, style = MaterialTheme.typography.titleMedium) }
    if (evidenziato) {
        Button(onClick, modifier, enabled = abilitato, shape = forma) { testo() }
    } else {
        FilledTonalButton(onClick, modifier, enabled = abilitato, shape = forma) { testo() }
    }
}

/** Un'attesa: la rotella, il titolo e, se c'è, il gestionale che sto cercando. */
@Composable
fun Attesa(titolo: String, invia: String?) {
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(titolo, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        invia?.let {
            Text(
                "Sto contattando $it",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
