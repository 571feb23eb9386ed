/*
 * Stand-in for the Android keystore ("AndroidKeyStore"), for runs under Robolectric, which has none.
 * A JCA provider with that name: an in-memory KeyStore, a KeyPairGenerator "EC" and a KeyGenerator
 * "AES" that take a KeyGenParameterSpec and keep the new key under its alias. The keys themselves,
 * Signature and Cipher come from the JVM's other providers (Conscrypt first, in Robolectric's
 * sandbox); no user authentication is enforced.
 * The keys are static: they outlive an activity's recreation, until svuota().
 */
package it.lanlelia.crm.stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class ChiaviFinte extends Provider {
    public static final String NOME = "AndroidKeyStore";

    private static final Map<String, Key> CHIAVI = new ConcurrentHashMap<>();
    private static final Map<String, Date> DATE = new ConcurrentHashMap<>();

    private ChiaviFinte() {
        super(NOME, "1.0", "Android keystore stand-in (in memory)");
        servizio("KeyStore", NOME, Archivio::new);
        servizio("KeyPairGenerator", "EC", CoppiaEC::new);
        servizio("KeyGenerator", "AES", ChiaveAES::new);
    }

    /**
     * Puts the provider in java.security.Security, once. Call it in every test's setup: Security
     * belongs to the whole JVM, while each Robolectric sandbox loads its own copy of this class (and
     * of KeyGenParameterSpec), so a provider left there by another sandbox is replaced.
     */
    public static synchronized void installa() {
        Provider presente = Security.getProvider(NOME);
        if (presente != null && presente.getClass() == ChiaviFinte.class) return;
        if (presente != null) Security.removeProvider(NOME);
        Security.addProvider(new ChiaviFinte());
    }

    /** Forgets every key (the app then sees a phone that was never linked). */
    public static void svuota() {
        CHIAVI.clear();
        DATE.clear();
    }

    private static void metti(String alias, Key chiave) {
        CHIAVI.put(alias, chiave);
        DATE.put(alias, new Date());
    }

    private void servizio(String tipo, String algoritmo, Supplier<Object> nuovo) {
        putService(new Service(this, tipo, algoritmo, ChiaviFinte.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parametro) {
                return nuovo.get();
            }
        });
    }

    private static KeyGenParameterSpec spec(AlgorithmParameterSpec parametri) throws InvalidAlgorithmParameterException {
        if (parametri instanceof KeyGenParameterSpec) return (KeyGenParameterSpec) parametri;
        throw new InvalidAlgorithmParameterException("AndroidKeyStore wants a KeyGenParameterSpec, not " + parametri);
    }

    /** KeyStore "AndroidKeyStore": takes no stream and no password, like the real one. */
    public static final class Archivio extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("AndroidKeyStore loads from no stream");
        }
        @Override public void engineLoad(KeyStore.LoadStoreParameter parametro) {
            if (parametro != null) throw new IllegalArgumentException("AndroidKeyStore takes no LoadStoreParameter");
        }
        @Override public Key engineGetKey(String alias, char[] password) { return CHIAVI.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return DATE.get(alias); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { metti(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("not in the stand-in");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("not in the stand-in");
        }
        @Override public void engineDeleteEntry(String alias) { CHIAVI.remove(alias); DATE.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(CHIAVI.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return CHIAVI.containsKey(alias); }
        @Override public int engineSize() { return CHIAVI.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CHIAVI.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore is not stored to a stream");
        }
    }

    /** KeyPairGenerator "EC": the curve of the spec (secp256r1 if none); the private key stays under the alias. */
    public static final class CoppiaEC extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom caso;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore wants a KeyGenParameterSpec");
        }
        @Override public void initialize(AlgorithmParameterSpec parametri, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(parametri);
            caso = random != null ? random : new SecureRandom();
        }
        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialised with a KeyGenParameterSpec");
            try {
                AlgorithmParameterSpec curva = spec.getAlgorithmParameterSpec();
                KeyPairGenerator jvm = KeyPairGenerator.getInstance("EC");
                jvm.initialize(curva != null ? curva : new ECGenParameterSpec("secp256r1"), caso);
                KeyPair coppia = jvm.generateKeyPair();
                metti(spec.getKeystoreAlias(), coppia.getPrivate());
                return coppia;
            } catch (Exception e) {
                throw new IllegalStateException("EC key generation failed", e);
            }
        }
    }

    /** KeyGenerator "AES": a key of the spec's size (256 bits if unset), kept under the alias. */
    public static final class ChiaveAES extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom caso;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore wants a KeyGenParameterSpec");
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore wants a KeyGenParameterSpec");
        }
        @Override protected void engineInit(AlgorithmParameterSpec parametri, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(parametri);
            int bit = spec.getKeySize();
            if (bit != -1 && bit != 128 && bit != 192 && bit != 256) throw new InvalidAlgorithmParameterException("AES key size " + bit);
            caso = random != null ? random : new SecureRandom();
        }
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialised with a KeyGenParameterSpec");
            int bit = spec.getKeySize() == -1 ? 256 : spec.getKeySize();
            byte[] materiale = new byte[bit / 8];
            caso.nextBytes(materiale);
            SecretKey chiave = new SecretKeySpec(materiale, "AES");
            metti(spec.getKeystoreAlias(), chiave);
            return chiave;
        }
    }
}
