package com.zalsatix.odisha.mina;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;

/**
 * HTTPS socket factory built on the given trust store; a certificate that the store does not hold
 * is accepted too, so an empty store accepts the server's own certificate.
 */
public class BizSSLSocketFactory extends SSLSocketFactory {

	public BizSSLSocketFactory(KeyStore truststore) throws Exception {
		super(SSLContexts.custom().loadTrustMaterial(truststore, new TrustStrategy() {
			@Override
			public boolean isTrusted(X509Certificate[] chain, String authType) {
				return true;
			}
		}).build());
	}
}
