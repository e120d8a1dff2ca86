/*
 * Holds the connection state shared by every request of one client: a base URL, an optional
 * authenticator, an OkHttp URL factory limited to HTTP/1.1, and optional pinned TLS settings. The
 * feed task opens connections through getUrlFactory and, for https URLs, applies the verifier and
 * SSL context only when the has* checks return true, so the init methods must run before a
 * request's background work starts. The reset methods clear them again. QeRequest.setSession calls
 * updateRequest so the authenticator can add credentials.
 */
package cz.velvizo.webapi;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Protocol;

import cz.velvizo.webapi.Request.QeRequest;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class QeSession {
	private String fBaseUrl;
	
	private QeSessionAuthenticator fSessionAuthenticator;
    private OkHttpClient fHttpClient;
    private OkUrlFactory fUrlFactory;

	
	private SSLContext fSslContext;
	private HostnameVerifier fHostnameVerifier;	
	
	
	public QeSession(String aBaseUrl) {
		super();
		fBaseUrl = aBaseUrl;
		/* Klient omezeny jen na protokol HTTP/1.1
		 */
		fHttpClient = new OkHttpClient();
		// A one-entry protocol list keeps every connection from this factory on HTTP/1.1.
		fHttpClient.setProtocols(Arrays.asList(new Protocol[]{Protocol.HTTP_1_1}));
        fUrlFactory = new OkUrlFactory(fHttpClient);
	}

	
	public QeSession(String aBaseUrl, QeSessionAuthenticator sessionAuthenticator) {
		this(aBaseUrl);
		fSessionAuthenticator = sessionAuthenticator;
	}
	
	
	
	public boolean initHostNameVerifier( final String aTrustedHostName ){
		fHostnameVerifier = new HostnameVerifier(){
			@Override
			public boolean verify(String hostname, SSLSession session) {
				// The hostname argument is ignored: the default verifier checks the server
				// certificate against aTrustedHostName, so a connection passes only when the
				// certificate matches that one name.
				return HttpsURLConnection.getDefaultHostnameVerifier().verify( aTrustedHostName, session);
			}			
		};
		return true;
	}
	
	public boolean hasHostNameVerifier(){
		return fHostnameVerifier != null;
	}
	
	public void resetHostNameVerifier() {
		fHostnameVerifier = null;
	}
	
	public HostnameVerifier getHostnameVerifier(){
		return fHostnameVerifier;
	}
	/**
	 * Reads one X.509 certificate from the stream and stores it in an empty key store. It then
	 * builds a TLS context whose trust managers use that certificate as their only anchor. Returns
	 * false on any exception. Closing the buffered wrapper also closes the passed stream.
	 */
	public boolean initSSLContext( InputStream serverCrtInputStream )  {
		try {
			// Load CAs from an InputStream
			// (could be from a resource or ByteArrayInputStream or ...)
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream 	caInput = new BufferedInputStream(serverCrtInputStream);
			Certificate 	ca;
			try {
			    ca = cf.generateCertificate(caInput);
			    System.out.println("mCa=" + ((X509Certificate) ca).getSubjectDN());
			} finally {
			    caInput.close();
			}

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with null arguments creates an empty store, which must happen before
			// setCertificateEntry can be used.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("mCa", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			fSslContext = SSLContext.getInstance("TLS");
			fSslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
			
			return true;
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public boolean hasSSLContext(){
		return fSslContext != null;
	}
	
	public void resetSSLContext() {
		fSslContext = null;
	}
	
	public SSLContext getSslContext(){
		return fSslContext;
	}
	
	
	public void setSessionAuthenticator(QeSessionAuthenticator aSessionAuthenticator) {
		fSessionAuthenticator = aSessionAuthenticator;
	}
	
	public void setBaseUrl( String aBaseUrl ){
		fBaseUrl = aBaseUrl;
	}
	
	public String getBaseUrl(){
		return fBaseUrl;
	}

	
	/**
	 * Does nothing when no authenticator is set, so the request is sent without added credentials.
	 */
	public void updateRequest( QeRequest aRequest) {
		if (fSessionAuthenticator != null){
			fSessionAuthenticator.authenticateRequest(aRequest);
		}
	}
 
	public OkUrlFactory getUrlFactory(){
		return fUrlFactory;
	}
	
	
	
	

	
}
