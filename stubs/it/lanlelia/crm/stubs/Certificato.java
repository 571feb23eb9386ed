/*
 * Part of the stand-in for the company's gestionale, for runs and tests on this machine:
 * a self-signed certificate made at start (EC P-256, SAN IP 127.0.0.1 and DNS localhost) and
 * one SSLContext that both serves with it and trusts it.
 */
package it.lanlelia.crm.stubs;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

final class Certificato {
    final X509Certificate certificato;
    final SSLContext contesto;

    Certificato() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair chiavi = g.generateKeyPair();
        X500Name nome = new X500Name("CN=127.0.0.1, O=Gestionale di prova");
        long ora = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(nome, new BigInteger(64, new SecureRandom()),
                new Date(ora - 86_400_000L), new Date(ora + 30 * 86_400_000L), nome, chiavi.getPublic());
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        certificato = new JcaX509CertificateConverter()
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(chiavi.getPrivate())));

        char[] parola = "gestionale".toCharArray();
        KeyStore proprio = KeyStore.getInstance("PKCS12");
        proprio.load(null, null);
        proprio.setKeyEntry("server", chiavi.getPrivate(), parola, new Certificate[] {certificato});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(proprio, parola);
        KeyStore fidati = KeyStore.getInstance("PKCS12");
        fidati.load(null, null);
        fidati.setCertificateEntry("gestionale", certificato);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(fidati);
        contesto = SSLContext.getInstance("TLS");
        contesto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
    }
}
