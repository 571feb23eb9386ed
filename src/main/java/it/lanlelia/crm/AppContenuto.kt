/*
 * Chooses what the app shows from the model's current screen, cross-fading between screens. Each
 * screen type maps to one composable, and most receive the model so their actions reach it. The
 * Collego and InCorso screens share the waiting view.
 */
package it.lanlelia.crm

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Il contenuto dell'app, scelto secondo la schermata. */
@Composable
fun AppContenuto(m: Modello) {
    // The new screen fades in over 220 ms while the old one fades out over 150 ms.
    AnimatedContent(
        targetState = m.schermata,
        transitionSpec = {
            fadeIn(tween(220)) togetherWith fadeOut(tween(150))
        },
        label = "schermata",
        contentKey = { it::class },
    ) { s ->
        when (s) {
            // At startup only an empty full-size box is drawn.
            Schermata.Avvio -> Box(Modifier.fillMaxSize())
            Schermata.Home -> Home(m)
            is Schermata.Benvenuto -> Benvenuto(m, s)
            is Schermata.Manuale -> Manuale(m, s)
            is Schermata.Consenso -> Consenso(m, s)
            is Schermata.Conferma -> Conferma(m, s)
            Schermata.Impostazioni -> Impostazioni(m)
            is Schermata.Collego -> Attesa(titolo = "Collego il telefono", invia = s.dove)
            is Schermata.InCorso -> Attesa(titolo = s.titolo, invia = null)
            is Schermata.Fatto -> Fatto(m, s)
            is Schermata.Problema -> Problema(m, s)
            is Schermata.Pagina -> PaginaWeb(m, s)
        }
    }
}
