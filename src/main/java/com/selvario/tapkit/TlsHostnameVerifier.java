/*
 * Hands each hostname check made during a TLS connection to Tls.verifyHost and returns its answer
 * unchanged.
 */
package com.selvario.tapkit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class TlsHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return Tls.verifyHost(hostname, session);
    }
}
