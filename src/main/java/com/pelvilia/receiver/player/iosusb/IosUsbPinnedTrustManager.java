/*
 * Accepts a TLS server only when its leaf certificate's encoded public key equals
 * tls.expectedPublicKey, compared with MessageDigest.isEqual. A null or empty chain is rejected,
 * client checks are always refused, and no issuers are advertised.
 */
package com.pelvilia.receiver.player.iosusb;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** 只接受公钥与已配对设备一致的服务器证书。 */
public final class IosUsbPinnedTrustManager implements X509TrustManager {
    public final IosUsbSystemTls tls;

    public IosUsbPinnedTrustManager(IosUsbSystemTls tls) {
        this.tls = tls;
    }

    @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
        throw new CertificateException("USB TLS client-only session");
    }

    /**
     * Only chain[0] is compared; the other certificates and the type argument are not examined.
     */
    @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
        if (chain == null || chain.length == 0
                || !MessageDigest.isEqual(tls.expectedPublicKey, chain[0].getPublicKey().getEncoded())) {
            throw new CertificateException("USB device public key mismatch");
        }
    }

    @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
}
