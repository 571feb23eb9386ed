/*
 * Stand-in for Google's code scanner (GmsBarcodeScanning, play-services-code-scanner), for runs
 * under Robolectric, where the Play services module is missing. A shadow of GmsBarcodeScanning:
 * getClient() gives a scanner whose startScan() answers at once with what the run chose beforehand:
 * a QR code's text (leggi), an MlKitException code (fallisci), or the user closing the camera
 * (annulla, also the answer when nothing was chosen). The choice stays until the next one.
 * Registered in src/test/resources/robolectric.properties (shadows=); azzera() in the setup.
 * Kotlin, not Java: only the Kotlin test compilation has the AARs' classes on its class path.
 */
package it.lanlelia.crm.stubs

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = GmsBarcodeScanning::class, isInAndroidSdk = false)
class ScannerFinto {
    companion object {
        private var testo: String? = null
        private var codiceErrore: Int? = null
        private var scansioni = 0

        /** The next scans read a QR code holding this text. */
        @JvmStatic @Synchronized
        fun leggi(qr: String) { testo = qr; codiceErrore = null }

        /** The next scans fail with an MlKitException of this code (e.g. MlKitException.UNAVAILABLE). */
        @JvmStatic @Synchronized
        fun fallisci(codice: Int) { testo = null; codiceErrore = codice }

        /** The next scans are cancelled by the user. */
        @JvmStatic @Synchronized
        fun annulla() { testo = null; codiceErrore = null }

        /** How many scans were started since azzera(). */
        @JvmStatic @Synchronized
        fun scansioni(): Int = scansioni

        /** Back to the start: no scans counted, and the next one cancelled. */
        @JvmStatic @Synchronized
        fun azzera() { annulla(); scansioni = 0 }

        @JvmStatic @Implementation
        fun getClient(contesto: Context): GmsBarcodeScanner = Scanner

        @JvmStatic @Implementation
        fun getClient(contesto: Context, opzioni: GmsBarcodeScannerOptions): GmsBarcodeScanner = Scanner

        @Synchronized
        private fun scansione(): Task<Barcode> {
            scansioni++
            testo?.let { return Tasks.forResult(Barcode(Qr(it))) }
            codiceErrore?.let { return Tasks.forException(MlKitException("Code scanner stand-in: error $it", it)) }
            return Tasks.forCanceled()
        }
    }

    private object Scanner : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> = scansione()
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    }

    /** A QR code with a text value and nothing else. */
    private class Qr(private val valore: String) : BarcodeSource {
        override fun getFormat() = Barcode.FORMAT_QR_CODE
        override fun getValueType() = if (valore.startsWith("http")) Barcode.TYPE_URL else Barcode.TYPE_TEXT
        override fun getRawValue() = valore
        override fun getDisplayValue() = valore
        override fun getRawBytes() = valore.toByteArray()
        override fun getBoundingBox(): Rect? = null
        override fun getCornerPoints(): Array<Point>? = null
        override fun getCalendarEvent(): Barcode.CalendarEvent? = null
        override fun getContactInfo(): Barcode.ContactInfo? = null
        override fun getDriverLicense(): Barcode.DriverLicense? = null
        override fun getEmail(): Barcode.Email? = null
        override fun getGeoPoint(): Barcode.GeoPoint? = null
        override fun getPhone(): Barcode.Phone? = null
        override fun getSms(): Barcode.Sms? = null
        override fun getUrl(): Barcode.UrlBookmark? = null
        override fun getWifi(): Barcode.WiFi? = null
    }
}
