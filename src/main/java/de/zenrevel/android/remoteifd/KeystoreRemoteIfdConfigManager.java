/*
 * Keeps this device's own TLS key pair and certificate, plus the certificates of paired peers, in
 * one KeyStore that is saved as a hex string in the app's private shared preferences. getInstance
 * makes a single shared instance tied to the first Context it receives. The constructor restores
 * the store from preferences, or creates one with a fresh key entry and saves it. The getters read
 * only the in-memory store. Adding or deleting a peer changes the store and then rewrites the
 * whole serialized store to preferences, so both stay in step after each change.
 */
package de.zenrevel.android.remoteifd;

import android.content.Context;
import android.content.SharedPreferences;

import de.zenrevel.simulator.utils.HexString;
import de.zenrevel.websocket.RemoteIfdConfigManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;

import org.globaltester.lib.bctls.TlsCertificateGenerator;
import org.globaltester.logging.BasicLogger;

/**
 * This class implements a Singleton to access the remote ifd configuration from
 * a {@link KeyStore} persisted in the shared preferences of the application.
 */
public class KeystoreRemoteIfdConfigManager implements RemoteIfdConfigManager {

    /**
     * Used only to reach shared preferences; getInstance compares it by reference.
     */
    private Context context;
    private KeyStore keyStore;
    /**
     * Preference key under which the hex-encoded store is kept, inside the preferences file named
     * by PREFS_NAME.
     */
    private static final String PREF_KEYSTORE = "remoteIfdKeyStore";

    //credentials for the persistent KeyStore of the Application (but not for contained private keys)
    private static final String PREFS_NAME = "zenreVelRemoteIfdKeystoreConfig";
    /**
     * Must stay the same for load and store, otherwise previously saved data can no longer be read
     * back.
     */
    private static final String keystorePassword = "persoSimKeyStorePassword123";
    //credentials for the own private key inside the persistent KeyStore of the Application
    private static final String KEYPASSWORD = "keypassword";
    /**
     * Reserved for the own key entry; getPairedCertificates skips it, so peers must never be
     * stored under it.
     */
    public static final String DEFAULT_KEY_ALIAS = "default";





    /**
     * Singleton instance
     */
    private static KeystoreRemoteIfdConfigManager instance = null;

    /**
     * Singleton accessor
     */
    public synchronized static KeystoreRemoteIfdConfigManager getInstance(Context sContext) {
        // The method is synchronized, so concurrent first calls cannot create two instances.
        if (instance == null) {
            instance = new KeystoreRemoteIfdConfigManager(sContext);
        } else if (instance.context != sContext){
            throw new IllegalArgumentException("KeyStoreRemoteIfdConfigmanager already exists (but with different Applicationcontext)!");
        }

        return instance;
    }


    /**
     * Creates a new Keystore for our configuration. The Keystore will contain
     * own Certificate and matching private key.
     * @return the newly created keystore
     */
    private static KeyStore createNewInitialKeyStore() {
        try {
            //create our keystore
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // Loading from a null stream initializes an empty store instead of reading data.
            keyStore.load(null, null); //first null means: newly created

            //generate a new Keypair
            KeyPair keyPair = TlsCertificateGenerator.generateKeyPair();


            //create a new Certificate. No Identity, but needed for TLS
            Certificate tlsCertificate = TlsCertificateGenerator.generateTlsCertificate(keyPair);

            //create corresponding entry for this Keystore
            Certificate[] chains = new Certificate[1];
            chains[0] = tlsCertificate;
            // The private key is stored with a one-element chain holding its generated
            // certificate.
            keyStore.setKeyEntry(DEFAULT_KEY_ALIAS, keyPair.getPrivate(), KEYPASSWORD.toCharArray(), chains);
            return keyStore;
        } catch (KeyStoreException | NoSuchAlgorithmException
                | CertificateException | IOException e) {
            // Checked failures are rethrown unchecked, so construction fails instead of continuing
            // without a store.
            throw new IllegalArgumentException("A new keystore could not be created", e);

        }

    }

    private KeystoreRemoteIfdConfigManager(final Context context) {
        super();
        this.context = context;
        // Leaves keyStore null only when nothing is saved; unreadable saved data throws instead,
        // so it is never silently replaced by a new key.
        loadKeyStorefromPreferences();
        if (keyStore == null) {
            BasicLogger.log(this.getClass(),
                    "no keystore could be restored from preferences, creating a new one");
            keyStore = createNewInitialKeyStore();
            // Saved at once so the same key pair and certificate are reused after a restart.
            storeKeyStoreToPreferences();
        }
    }

    private void loadKeyStorefromPreferences() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        String keystoreHexData = settings.getString(PREF_KEYSTORE, "");
        // A missing preference falls back to the empty default, which means nothing was saved yet.
        if (keystoreHexData.length() <= 0) {
            BasicLogger.log(this.getClass(), "no keystore stored in preferences");
            keyStore = null;
            return;

        }
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // The hex string is decoded back to bytes and parsed with the store password; bad data
            // or a mismatched password ends in the wrapped exception below.
            keyStore.load(
                    new ByteArrayInputStream(HexString.toByteArray(keystoreHexData)),
                    keystorePassword.toCharArray());
       } catch (KeyStoreException | NoSuchAlgorithmException
                | CertificateException | IOException e) {
            throw new IllegalArgumentException("Keystore from prefernces could not be loaded",
                    e);

        }
    }

    private void storeKeyStoreToPreferences() {
        ByteArrayOutputStream keyStoreOutputStream = new ByteArrayOutputStream();
        try {
            // Serialized into memory first, so a failure here throws before preferences are
            // touched.
            keyStore.store(keyStoreOutputStream, keystorePassword.toCharArray());
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            throw new IllegalArgumentException("Keystore could not pe stored in prefernces", e);

        }

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_KEYSTORE,
                HexString.encode(keyStoreOutputStream.toByteArray()));
        // apply() writes to disk in the background; the in-memory store already holds the change.
        editor.apply();
    }


    /* (non-Javadoc)
     * @see de.zenrevel.websocket.RemoteIfdConfigManager#getHostCertificate()
     */
    @Override
    public Certificate getHostCertificate() {
        try {
            return keyStore.getCertificate(DEFAULT_KEY_ALIAS);
        } catch (KeyStoreException e) {
            throw new IllegalStateException("Could not get own certificate", e);

        }
    }

    /* (non-Javadoc)
     * @see de.zenrevel.websocket.RemoteIfdConfigManager#getHostPrivateKey()
     */
    @Override
    public RSAPrivateKey getHostPrivateKey() {
        try {
            // The cast expects the entry to hold an RSA key; any other key type throws
            // ClassCastException.
            return (RSAPrivateKey) keyStore.getKey(DEFAULT_KEY_ALIAS,
                    KEYPASSWORD.toCharArray());
        } catch (UnrecoverableKeyException | KeyStoreException
                | NoSuchAlgorithmException e) {
            throw new IllegalStateException("Could not get private key", e);
        }
    }

    /* (non-Javadoc)
     * @see de.zenrevel.websocket.RemoteIfdConfigManager#getPairedCertificates()
     */
    @Override
    public Collection<Certificate> getPairedCertificates() {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            Certificate curCert;
            // A set, so equal certificates found under different aliases appear only once.
            Collection<Certificate> certs = new HashSet<Certificate>();
            while (aliases.hasMoreElements()) {
                String current = aliases.nextElement();
                System.out.println("Handling certificate with alias: " + current);
                // Skips the own key entry, leaving only peer certificates.
                if (DEFAULT_KEY_ALIAS.equals(current)) {
                    continue;
                }
                curCert = keyStore.getCertificate(current);
                try{
                    byte[] encoded = curCert.getEncoded();
                    // Rebuilds each certificate from its encoded bytes with an X.509 factory; one
                    // that fails to parse is logged and left out rather than failing the whole
                    // call.
                    Certificate jCert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
                    certs.add(jCert);
                }catch(CertificateException e){
                    e.printStackTrace();
                }
            }
            return certs;
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /* (non-Javadoc)
     * @see de.zenrevel.websocket.RemoteIfdConfigManager#addPairedCertificate(java.security.cert.Certificate)
     */
    @Override
    public void addPairedCertificate(Certificate certificate) {
        try {
            // The alias is the hex form of hashCode, e.g. a hash of 255 gives "ff". Adding an
            // equal certificate again overwrites the same entry instead of creating another.
            keyStore.setCertificateEntry(Integer.toHexString(certificate.hashCode()),
                    certificate);
            // Persisted right away, so a pairing survives a restart.
            storeKeyStoreToPreferences();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Remove a certificate from the keystore.
     *
     * @param certificate
     *            the certificate to be deleted.
     */
    @Override
    public void deletePairedCertificate(Certificate certificate) {
        try {
            // Recomputes the alias the same way addPairedCertificate does, so it removes the entry
            // stored for an equal certificate.
            keyStore.deleteEntry(Integer.toHexString(certificate.hashCode()));
            // Rewrites the stored data so the removal also survives a restart.
            storeKeyStoreToPreferences();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
