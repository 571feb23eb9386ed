/*
 * Stand-in for the phone's fingerprint reader and the system's biometric prompt, for runs under
 * Robolectric. A shadow of the framework android.hardware.biometrics.BiometricPrompt, which
 * androidx.biometric drives on API 28+: it keeps the prompt that was asked for, and the run then
 * plays the user with tocca() (finger accepted: the prompt's own CryptoObject comes back through
 * androidx's callback) or annulla(). Robolectric's own shadow answers without the CryptoObject.
 * Registered in src/test/resources/robolectric.properties (shadows=); prepara() in the setup.
 */
package it.lanlelia.crm.stubs;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.os.Looper;
import java.util.concurrent.Executor;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowKeyguardManager;

@Implements(value = BiometricPrompt.class, minSdk = 28)
public class ImprontaFinta {
    @RealObject private BiometricPrompt reale;

    /** The prompt on screen, or null. */
    private static Richiesta attuale;

    private static final class Richiesta {
        final BiometricPrompt prompt;
        final BiometricPrompt.CryptoObject crypto;
        final Executor esecutore;
        final BiometricPrompt.AuthenticationCallback callback;

        Richiesta(BiometricPrompt prompt, BiometricPrompt.CryptoObject crypto, Executor esecutore,
                  BiometricPrompt.AuthenticationCallback callback) {
            this.prompt = prompt;
            this.crypto = crypto;
            this.esecutore = esecutore;
            this.callback = callback;
        }
    }

    /**
     * A phone with an enrolled strong biometric and a screen lock, and no prompt on screen.
     * Call it in the setup of each test that meets the fingerprint.
     */
    public static void prepara(Context contesto) {
        ShadowBiometricManager biometria = Shadow.extract(contesto.getSystemService(BiometricManager.class));
        biometria.setCanAuthenticate(true);
        ShadowKeyguardManager tastiera = Shadows.shadowOf(contesto.getSystemService(android.app.KeyguardManager.class));
        tastiera.setIsDeviceSecure(true);
        tastiera.setIsKeyguardSecure(true);
        synchronized (ImprontaFinta.class) { attuale = null; }
    }

    @Implementation
    protected void authenticate(CancellationSignal annullo, Executor esecutore, BiometricPrompt.AuthenticationCallback callback) {
        apri(null, annullo, esecutore, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal annullo, Executor esecutore,
                                BiometricPrompt.AuthenticationCallback callback) {
        apri(crypto, annullo, esecutore, callback);
    }

    private void apri(BiometricPrompt.CryptoObject crypto, CancellationSignal annullo, Executor esecutore,
                      BiometricPrompt.AuthenticationCallback callback) {
        Richiesta richiesta = new Richiesta(reale, crypto, esecutore, callback);
        synchronized (ImprontaFinta.class) { attuale = richiesta; }
        // The app (through androidx) closes the prompt: like the system, it answers ERROR_CANCELED.
        annullo.setOnCancelListener(() -> {
            if (prendi(richiesta)) esecutore.execute(() -> callback.onAuthenticationError(
                BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Autenticazione annullata"));
        });
    }

    /** Is a prompt waiting for the user? */
    public static synchronized boolean inAttesa() {
        return attuale != null;
    }

    /** The title of the prompt on screen, or null. */
    public static synchronized String titolo() {
        CharSequence testo = attuale == null ? null : attuale.prompt.getTitle();
        return testo == null ? null : testo.toString();
    }

    /** The subtitle of the prompt on screen, or null. */
    public static synchronized String sottotitolo() {
        CharSequence testo = attuale == null ? null : attuale.prompt.getSubtitle();
        return testo == null ? null : testo.toString();
    }

    /** The user's finger: the prompt closes, authenticated, with its CryptoObject. */
    public static void tocca() {
        Richiesta r = richiesta();
        BiometricPrompt.AuthenticationResult esito =
            new BiometricPrompt.AuthenticationResult(r.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        rispondi(r, () -> r.callback.onAuthenticationSucceeded(esito));
    }

    /** The user closes the prompt (back, or a tap outside it). */
    public static void annulla() {
        errore(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Autenticazione annullata dall'utente");
    }

    /** The prompt closes with an error (for example BIOMETRIC_ERROR_LOCKOUT, 7), with this text. */
    public static void errore(int codice, String testo) {
        Richiesta r = richiesta();
        rispondi(r, () -> r.callback.onAuthenticationError(codice, testo));
    }

    private static Richiesta richiesta() {
        Richiesta r;
        synchronized (ImprontaFinta.class) {
            r = attuale;
            attuale = null;
        }
        if (r == null) throw new IllegalStateException("no biometric prompt is waiting");
        return r;
    }

    private static synchronized boolean prendi(Richiesta r) {
        if (attuale != r) return false;
        attuale = null;
        return true;
    }

    /** Through the app's executor, as the system does; on the main thread the looper runs it now. */
    private static void rispondi(Richiesta r, Runnable risposta) {
        r.esecutore.execute(risposta);
        if (Looper.myLooper() == Looper.getMainLooper()) Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
