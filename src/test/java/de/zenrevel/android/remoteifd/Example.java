/*
 * Runs the remote ifd configuration once under Robolectric: it takes the keystore-backed manager
 * for the application context, prints the host identity, pairs two fresh certificates, deletes
 * one, and prints the paired list after pairing and again after deleting.
 */
package de.zenrevel.android.remoteifd;

import android.content.Context;

import de.zenrevel.websocket.RemoteIfdConfigManager;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.globaltester.lib.bctls.TlsCertificateGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The caller's part, run by Robolectric: mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RemoteIfdConfigManager manager = KeystoreRemoteIfdConfigManager.getInstance(context);
        // The cast assumes an X.509 host certificate; any other type fails here with
        // ClassCastException.
        X509Certificate own = (X509Certificate) manager.getHostCertificate();
        System.out.println("Own certificate: " + own.getSubjectX500Principal() + ", key "
                + manager.getHostPrivateKey().getAlgorithm());

        // Each call makes a new key pair and self-signed certificate, so the two paired entries
        // are distinct certificates.
        Certificate first = TlsCertificateGenerator.generateTlsCertificate(TlsCertificateGenerator.generateKeyPair());
        Certificate second = TlsCertificateGenerator.generateTlsCertificate(TlsCertificateGenerator.generateKeyPair());
        manager.addPairedCertificate(first);
        manager.addPairedCertificate(second);
        printPaired(manager);
        manager.deletePairedCertificate(first);
        printPaired(manager);
    }

    private static void printPaired(RemoteIfdConfigManager manager) {
        Collection<Certificate> paired = manager.getPairedCertificates();
        System.out.println("Paired: " + paired.size());
        for (Certificate certificate : paired) {
            // Prints each serial in base 16 so the entries can be told apart; this cast, too,
            // expects X.509 certificates.
            System.out.println("  serial " + ((X509Certificate) certificate).getSerialNumber().toString(16));
        }
    }
}
