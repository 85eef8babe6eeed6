/*
 * Lets HTTPS connections accept a server whose certificate chain contains one fixed SHA-256
 * fingerprint, and otherwise defers to the platform's default trust; host names always get the
 * platform's default check. apply installs both a shared socket factory and a hostname verifier,
 * while applyHost installs only the verifier. The factory and the system trust manager are each
 * built lazily and cached in static fields, guarded by the class lock. The trust manager walks the
 * chain from the leaf and compares fingerprints only while each certificate is signed by the next
 * one.
 */
package com.selvario.tapkit;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Pins API connections to one certificate by its SHA-256 fingerprint and falls back
 * to the system trust store when no certificate of the chain matches.
 */
public class Tls {

    /**
     * Lowercase hex of a SHA-256 digest over a certificate's DER encoding, the same format sha256
     * produces, so matching is plain string equality.
     */
    private static final String PIN = "11b1828c7a7ea8a9350b8b4ba4acf1c9f2225ee61eac234dbc9f9e805c7f0e10";

    /**
     * Cached default trust manager; it stays null until systemTrust finds one, and a failed lookup
     * is retried on the next call.
     */
    private static X509TrustManager systemTrust;
    /**
     * Shared pinning factory; null means not yet built or building failed, and factory() tries
     * again in either case.
     */
    private static SSLSocketFactory factory;

    /** Hostname check used by the HostnameVerifier installed on API connections. */
    public static boolean verifyHost(String host, SSLSession session) {
        // The pin stands in for trust only (see factory()); every chain, pinned or not, must
        // still name the host.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
    }

    /** Installs the pinning socket factory and hostname verifier on an HTTPS connection. */
    public static void apply(java.net.HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            SSLSocketFactory f = factory();
            // When factory() returns null the connection keeps its default socket factory, so
            // requests still go out under ordinary trust.
            if (f != null) ((HttpsURLConnection) connection).setSSLSocketFactory(f);
        }
        // The verifier is installed even when no factory could be set.
        applyHost(connection);
    }

    /** Hostname-only pinning, for connections that already set their own SSL factory. */
    public static void applyHost(java.net.HttpURLConnection connection) {
        if (!(connection instanceof HttpsURLConnection)) return;
        java.net.URL url;
        try {
            // If the URL cannot be read, the method returns without installing a verifier.
            url = connection.getURL();
        } catch (Throwable ignore) { return; }
        if (!"https".equals(url.getProtocol())) return;
        ((HttpsURLConnection) connection).setHostnameVerifier(new TlsHostnameVerifier());
    }

    /** Lazily builds an SSLSocketFactory that accepts the pinned certificate or falls back to system trust. */
    public static synchronized SSLSocketFactory factory() {
        // Only a successful build is cached; after a failure every call rebuilds.
        if (factory != null) return factory;
        try {
            TrustManager[] tms = new TrustManager[]{new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                @Override public void checkServerTrusted(X509Certificate[] chain, String auth)
                        throws java.security.cert.CertificateException {
                    // An empty or null chain is rejected before any fingerprint or system check.
                    if (chain == null || chain.length == 0)
                        throw new java.security.cert.CertificateException("无证书");
                    // 只比对从叶证书起逐级签名相连的证书
                    for (int i = 0; i < chain.length; i++) {
                        // A match at any linked position, leaf or issuer, accepts the chain at
                        // once, and system trust is never consulted.
                        if (PIN.equals(sha256(chain[i]))) return;
                        // Stops at the last certificate or at the first one not signed by its
                        // successor; for a chain leaf, A, B where leaf verifies under A but A not
                        // under B, only leaf and A are compared.
                        if (i + 1 >= chain.length || !signedBy(chain[i], chain[i + 1])) break;
                    }
                    // 未命中固定指纹时回退到系统默认信任校验
                    X509TrustManager sys = systemTrust();
                    // There is neither a pin match nor a system trust manager, so the chain is
                    // refused.
                    if (sys == null) throw new java.security.cert.CertificateException("服务器证书不匹配");
                    // Any CertificateException thrown here propagates and ends the handshake.
                    sys.checkServerTrusted(chain, auth);
                }
                @Override public X509Certificate[] getAcceptedIssuers() {
                    X509TrustManager sys = systemTrust();
                    // Returns an empty array instead of null when no system trust manager exists.
                    return sys == null ? new X509Certificate[0] : sys.getAcceptedIssuers();
                }
            }};
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered.
            ctx.init(null, tms, new SecureRandom());
            factory = ctx.getSocketFactory();
        } catch (Exception e) {
            factory = null; // 异常时不阻断联网, 退回默认 SSL
        }
        return factory;
    }

    /** Whether the certificate carries a valid signature made with the issuer's key. */
    private static boolean signedBy(Certificate cert, Certificate issuer) {
        try {
            // Any exception, whether a bad signature, a mismatched key type or a missing
            // algorithm, yields false and ends the chain walk.
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Turns the 32 digest bytes into 64 hex characters. On any encoding or digest error it returns
     * an empty string, which can never equal the 64-character PIN.
     */
    private static String sha256(X509Certificate cert) {
        try {
            byte[] der = cert.getEncoded();
            byte[] h = MessageDigest.getInstance("SHA-256").digest(der);
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff stops sign extension, so byte -1 prints as "ff" rather than
            // "ffffffff".
            for (byte b : h) sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static synchronized X509TrustManager systemTrust() {
        if (systemTrust != null) return systemTrust;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default CA store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                // Keeps the first X509TrustManager the factory returns and ignores any others.
                if (tm instanceof X509TrustManager) { systemTrust = (X509TrustManager) tm; break; }
            }
        } catch (Exception ignore) {}
        return systemTrust;
    }
}
