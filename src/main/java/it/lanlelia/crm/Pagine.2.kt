package it.lanlelia.crm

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
    suColore = suColore,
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
