/*
 * Tests the keystore-backed singleton manager under Robolectric against the app's shared
 * preferences. setUp and restart clear its private static instance by reflection, so the next
 * getInstance rebuilds the manager from what the previous one stored, which is how reloading after
 * a process restart is checked. Cases cover the host identity, a second context, unreadable stored
 * data, and pairing, duplicates and deletion across a reload.
 */
package de.zenrevel.android.remoteifd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import de.zenrevel.websocket.RemoteIfdConfigManager;

import java.lang.reflect.Field;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;

import org.globaltester.lib.bctls.TlsCertificateGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeystoreRemoteIfdConfigManagerTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        clearInstance();
    }

    /** Drops the singleton, so the next getInstance starts afresh on the same preferences. */
    private static void clearInstance() throws Exception {
        // This depends on the manager keeping a private static field named exactly instance;
        // renaming it makes every test fail with NoSuchFieldException.
        Field instance = KeystoreRemoteIfdConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private RemoteIfdConfigManager restart() throws Exception {
        clearInstance();
        return KeystoreRemoteIfdConfigManager.getInstance(context);
    }

    private static Certificate newCertificate() throws Exception {
        return TlsCertificateGenerator.generateTlsCertificate(TlsCertificateGenerator.generateKeyPair());
    }

    private RemoteIfdConfigManager pairAll(Certificate... certificates) {
        RemoteIfdConfigManager manager = KeystoreRemoteIfdConfigManager.getInstance(context);
        for (Certificate certificate : certificates) {
            manager.addPairedCertificate(certificate);
        }
        return manager;
    }

    @Test
    public void firstStartCreatesIdentityThatLaterStartsReload() throws Exception {
        RemoteIfdConfigManager manager = KeystoreRemoteIfdConfigManager.getInstance(context);
        Certificate certificate = manager.getHostCertificate();
        // Verifying with the certificate's own public key checks that it is self-signed; verify
        // throws if it is not.
        certificate.verify(certificate.getPublicKey());

        // Signing with the host key and verifying with the host certificate proves the two belong
        // together.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(manager.getHostPrivateKey());
        signer.update(new byte[] {1, 2, 3});
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate);
        verifier.update(new byte[] {1, 2, 3});
        assertTrue(verifier.verify(signature));

        RemoteIfdConfigManager restarted = restart();
        // Equal values after restart show the identity was reloaded rather than generated anew.
        assertEquals(certificate, restarted.getHostCertificate());
        assertEquals(manager.getHostPrivateKey(), restarted.getHostPrivateKey());
    }

    @Test
    public void getInstanceWithAnotherContextFails() {
        KeystoreRemoteIfdConfigManager.getInstance(context);
        // A ContextWrapper is a different object from the first context, and the manager is
        // expected to reject it once an instance exists.
        assertThrows(IllegalArgumentException.class,
                () -> KeystoreRemoteIfdConfigManager.getInstance(new ContextWrapper(context)));
    }

    @Test
    public void unreadableStoredKeystoreFails() {
        // The preference file and key name must match those the manager reads; the stored value is
        // not a keystore, so loading it should fail.
        context.getSharedPreferences("zenreVelRemoteIfdKeystoreConfig", Context.MODE_PRIVATE).edit()
                .putString("remoteIfdKeyStore", "DEADBEEF").commit();
        assertThrows(IllegalArgumentException.class,
                () -> KeystoreRemoteIfdConfigManager.getInstance(context));
    }

    @Test
    public void pairedCertificateIsKeptOnceAcrossRestart() throws Exception {
        Certificate paired = newCertificate();
        // Pairing the same certificate twice must still leave a single entry after reload.
        pairAll(paired, paired);

        assertEquals(Arrays.asList(paired), Arrays.asList(restart().getPairedCertificates().toArray()));
    }

    @Test
    public void listGivesEveryPairedCertificateButNotTheOwn() throws Exception {
        Certificate first = newCertificate();
        Certificate second = newCertificate();
        RemoteIfdConfigManager manager = pairAll(first, second);

        // Sets ignore order; equality also shows the host certificate is not listed among the
        // paired ones.
        assertEquals(new HashSet<>(Arrays.asList(first, second)),
                new HashSet<>(manager.getPairedCertificates()));
    }

    @Test
    public void unpairedCertificateStaysRemovedAcrossRestart() throws Exception {
        Certificate kept = newCertificate();
        Certificate removed = newCertificate();
        pairAll(kept, removed).deletePairedCertificate(removed);

        assertEquals(new HashSet<>(Arrays.asList(kept)), new HashSet<>(restart().getPairedCertificates()));
    }
}
