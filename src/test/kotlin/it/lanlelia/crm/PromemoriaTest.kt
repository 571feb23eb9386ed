/*
 * Checks the reminder work. Active notices from the gestionale become notifications, and a tap
 * opens the notice's page only with a valid sign. A revoked phone stops the periodic work and says
 * so. Runs are started on demand with Promemoria.subito and awaited through WorkManager.
 */
package it.lanlelia.crm

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import it.lanlelia.crm.stubs.ImprontaFinta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PromemoriaTest : Prova() {
    /**
     * Notifications posted so far, read through the shadow of the notification manager.
     */
    private val notifiche get() = shadowOf(banco.contesto.getSystemService(NotificationManager::class.java)).allNotifications
    private val lavori get() = WorkManager.getInstance(banco.contesto)

    private fun titoli() = notifiche.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet()

    /** Un giro del lavoro adesso, fino alla fine. */
    private fun giro() {
        Promemoria.subito(banco.contesto)
        // Waits until every run under that unique name has finished, so the checks see its whole
        // effect.
        finche { lavori.getWorkInfosForUniqueWork("promemoria-subito").get().all { it.state.isFinished } }
    }

    /** Gli avvisi attivi come notifiche, una volta sola; il tocco apre la pagina dell'avviso, col segno giusto. */
    @Test
    fun avvisiInNotificaEToccoApreLaPagina() {
        collega()
        finche { notifiche.size == 2 }
        assertEquals(setOf("Turno di sabato", "Chiusura per manutenzione"), titoli())
        val turno = notifiche.first { it.extras.getString(Notification.EXTRA_TITLE) == "Turno di sabato" }
        assertEquals("Sabato si lavora dalle 8 alle 12.", turno.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
        assertEquals("Turni", turno.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString())
        assertEquals(R.drawable.icona_segno, turno.smallIcon.resId)

        // After the user clears them, a new run must not post the same notices again.
        banco.contesto.getSystemService(NotificationManager::class.java)!!.cancelAll()
        giro()
        assertEquals(0, notifiche.size)

        turno.contentIntent.send()
        val tocco = shadowOf(banco.contesto).nextStartedActivity
        scenario!!.close()
        val stati = quante("stato")
        // The same tap with a wrong segno: the app only refreshes and stays on the home, asking
        // for no challenge and no fingerprint.
        avvia(Intent(tocco).putExtra("segno", "sbagliato"))
        finche { quante("stato") > stati && modello.schermata == Schermata.Home }
        // The pause and idle give a wrongly started fingerprint prompt time to show before its
        // absence is checked.
        Thread.sleep(1_000)
        schermo.waitForIdle()
        assertFalse(ImprontaFinta.inAttesa())
        assertEquals(0, quante("sfida"))

        scenario!!.close()
        // The unchanged tap asks for a fingerprint and opens /turni with one web session.
        avvia(tocco)
        dito()
        finche { modello.schermata == Schermata.Pagina("/turni") }
        assertEquals(1, quante("sessione-web"))
    }

    /** Telefono revocato dal gestionale: il giro ferma i promemoria e lo dice. */
    @Test
    fun revocatoFermaEAvvisa() {
        collega()
        finche { notifiche.size == 2 }
        // nessun giro ancora in corso: uno che ricevesse il 401 dopo la fine della prova avviserebbe nella prova dopo
        finche { lavori.getWorkInfosByTag(LavoroPromemoria::class.java.name).get().none { it.state == WorkInfo.State.RUNNING } }
        gestionale.revoca()
        Promemoria.subito(banco.contesto)
        finche { "Telefono scollegato" in titoli() }
        // The periodic unique work named promemoria is left with a single cancelled run.
        assertEquals(listOf(WorkInfo.State.CANCELLED), lavori.getWorkInfosForUniqueWork("promemoria").get().map { it.state })
    }
}
