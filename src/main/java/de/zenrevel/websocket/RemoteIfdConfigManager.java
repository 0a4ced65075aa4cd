/*
 * Host certificate and private key are only read through this interface, while the paired
 * certificates are the one state callers change, a certificate at a time through add and delete.
 */
package de.zenrevel.websocket;

import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collection;

/**
 * Gives the remote ifd its own TLS identity and the certificates of the paired devices.
 */
public interface RemoteIfdConfigManager {

    Certificate getHostCertificate();

    RSAPrivateKey getHostPrivateKey();

    Collection<Certificate> getPairedCertificates();

    void addPairedCertificate(Certificate certificate);

    void deletePairedCertificate(Certificate certificate);
}
