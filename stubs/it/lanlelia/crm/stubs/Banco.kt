/*
 * The bench on which the app runs under Robolectric, for the README's start and for the tests:
 * a JUnit rule that, before the app starts, starts the gestionale stand-in (Gestionale) on this
 * machine and makes the run trust its certificate, registers the device stand-ins (ChiaviFinte,
 * ImprontaFinta, ScannerFinto, TelefonoNfc) and sets WorkManager up; afterwards it stops the server.
 */
package it.lanlelia.crm.stubs

import android.Manifest
import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.mlkit.common.internal.MlKitInitProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * comePiattaforma: the content providers are set up as the platform would (androidx.startup starts
 * WorkManager from the manifest, ML Kit its own); otherwise WorkManager's test helper runs the work
 * at once, on a synchronous executor.
 */
class Banco(private val comePiattaforma: Boolean = false) : TestRule {
    lateinit var gestionale: Gestionale
        private set

    val contesto: Application get() = ApplicationProvider.getApplicationContext()

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            ChiaviFinte.installa()
            ChiaviFinte.svuota()
            ImprontaFinta.prepara(contesto)
            ScannerFinto.azzera()
            TelefonoNfc.prepara(contesto)
            shadowOf(contesto).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // each test has a new Application, as a new process would: androidx keeps the first one
            // in a static factory of AndroidViewModels, which would hand the app's model the old one
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            val pacchetto = contesto.packageName
            if (comePiattaforma) {
                Robolectric.setupContentProvider(InitializationProvider::class.java, "$pacchetto.androidx-startup")
                Robolectric.setupContentProvider(MlKitInitProvider::class.java, "$pacchetto.mlkitinitprovider")
            } else {
                WorkManagerTestInitHelper.initializeTestWorkManager(contesto)
            }
            gestionale = Gestionale()
            gestionale.fidati()
            try {
                base.evaluate()
            } finally {
                gestionale.ferma()
            }
        }
    }
}
