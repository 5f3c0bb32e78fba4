package com.veldavik.mobile.server.utils;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * TLS socket factory for the REST calls. It trusts the platform's default trust store (no
 * custom trust store is passed), so certificates are checked as the system checks them.
 */
public class PPSSLSocketFactory extends SSLSocketFactory {

    public PPSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // A null trust store makes the SSL context use the default trust managers.
        super((KeyStore) null);
    }
}
