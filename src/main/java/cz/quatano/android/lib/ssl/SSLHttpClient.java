package cz.quatano.android.lib.ssl;

import android.content.Context;

import cz.quatano.android.lib.downloader.Downloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTPS clients that trust the X.509 certificate(s) in a raw resource (PEM or DER) instead of the
 * system certificate authorities. Host names are verified as usual.
 */
public class SSLHttpClient {

	/**
	 * Apache HttpClient trusting the certificate in rawResId. Its pooled connections give
	 * response content streams that are {@link org.apache.http.conn.EofSensorInputStream}s, so a download can
	 * abort its connection.
	 *
	 * @param password password of the in-memory key store holding the certificate
	 * @param flag not used: its meaning cannot be inferred from the callers, which pass false
	 */
	public static HttpClient getSSLHttpClient(Context ctx, int rawResId, String password, boolean flag)
			throws GeneralSecurityException, IOException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, Downloader.TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(params, Downloader.TIMEOUT_SOCKET);
		// The connection request timeout keeps execute() from waiting forever for a pooled
		// connection that a response nobody read still holds.
		ConnManagerParams.setTimeout(params, Downloader.TIMEOUT_CONNECTION);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", new SSLSocketFactory(getKeyStore(ctx, rawResId, password)), 443));
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	/**
	 * Opens (without connecting) an HTTPS connection to url that trusts the certificate in
	 * rawResId. The url must be https.
	 *
	 * @param password password of the in-memory key store holding the certificate
	 * @param flag1 not used: its meaning cannot be inferred from the callers, which pass false
	 * @param flag2 not used: its meaning cannot be inferred from the callers, which pass false
	 */
	public static HttpsURLConnection getSSLHttpsUrlConnection(Context ctx, int rawResId, String password, URL url,
			boolean flag1, boolean flag2) throws GeneralSecurityException, IOException {
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		con.setSSLSocketFactory(getSSLContext(ctx, rawResId, password).getSocketFactory());
		return con;
	}

	private static KeyStore getKeyStore(Context ctx, int rawResId, String password)
			throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, password.toCharArray());
		InputStream in = ctx.getResources().openRawResource(rawResId);
		try {
			int i = 0;
			for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
				keyStore.setCertificateEntry("cert" + i++, cert);
			}
		} finally {
			in.close();
		}
		return keyStore;
	}

	private static SSLContext getSSLContext(Context ctx, int rawResId, String password)
			throws GeneralSecurityException, IOException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(getKeyStore(ctx, rawResId, password));
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, tmf.getTrustManagers(), null);
		return sslContext;
	}
}
