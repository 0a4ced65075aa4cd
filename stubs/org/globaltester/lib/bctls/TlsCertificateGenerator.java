// Stand-in for the outside library's TLS certificate generator: makes an RSA key pair and a
// self-signed X.509 certificate for it with BouncyCastle.
package org.globaltester.lib.bctls;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys are 2048-bit RSA; certificates are signed SHA256withRSA, use one fixed name as subject and
 * issuer, carry a random serial below 2^64 and stay valid ten years from now.
 */
public final class TlsCertificateGenerator {

    private static final X500Name SUBJECT = new X500Name("CN=Remote IFD");
    private static final long VALIDITY_MILLIS = TimeUnit.DAYS.toMillis(3650);

    private TlsCertificateGenerator() {
    }

    public static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static X509Certificate generateTlsCertificate(KeyPair keyPair) throws CertificateException {
        Date notBefore = new Date();
        Date notAfter = new Date(notBefore.getTime() + VALIDITY_MILLIS);
        BigInteger serial = new BigInteger(64, new SecureRandom());
        try {
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(SUBJECT, serial,
                    notBefore, notAfter, SUBJECT, keyPair.getPublic());
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        } catch (OperatorCreationException e) {
            throw new CertificateException("Certificate could not be signed", e);
        }
    }
}
