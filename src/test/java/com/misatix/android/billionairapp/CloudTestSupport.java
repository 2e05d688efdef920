package com.misatix.android.billionairapp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Test-side setting for the JVM host (shared by the cloud/file tests): Android's HttpURLConnection
 * (OkHttp) ignores setChunkedStreamingMode on a request that sends no body (GET, DELETE without
 * doOutput); the JDK's throws "cannot write to a URLConnection if doOutput=false" instead, which
 * FileTransfer's downloads and deletes hit. And on a 401 in streaming mode the JDK keeps the
 * answer's body from getErrorStream (null), where Android gives it. The https handler here hands
 * out the JDK connection, applies the streaming mode only when a body is sent and gives an error
 * stream for every error status, as on a device.
 */
final class CloudTestSupport {
	private CloudTestSupport() {}

	private static boolean installed;

	static synchronized void installAndroidLikeHttps() {
		if (installed)
			return;
		installed = true;
		try {
			final URL base = new URL("https://base.invalid/");   // keeps the JDK's own https handler
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					return new Conn(u, (HttpsURLConnection) new URL(base, u.toExternalForm()).openConnection());
				}
			});
		}
		catch (Error | IOException e) {
			// already set in this JVM (an earlier sandbox of this class)
		}
	}

	private static final class Conn extends HttpsURLConnection {
		private final HttpsURLConnection c;
		private int chunk = -1;

		Conn(URL u, HttpsURLConnection c) { super(u); this.c = c; }

		private void mode() { if (chunk > 0 && c.getDoOutput()) c.setChunkedStreamingMode(chunk); chunk = -1; }

		@Override public void setChunkedStreamingMode(int n) { chunk = n; }
		@Override public void setFixedLengthStreamingMode(int n) { c.setFixedLengthStreamingMode(n); }
		@Override public void setFixedLengthStreamingMode(long n) { c.setFixedLengthStreamingMode(n); }
		@Override public void connect() throws IOException { mode(); c.connect(); }
		@Override public OutputStream getOutputStream() throws IOException { mode(); return c.getOutputStream(); }
		@Override public InputStream getInputStream() throws IOException { mode(); return c.getInputStream(); }
		@Override public InputStream getErrorStream() {
			InputStream e = c.getErrorStream();
			try {
				return e != null || c.getResponseCode() < 400 ? e : new ByteArrayInputStream(new byte[0]);
			}
			catch (IOException x) {
				return null;
			}
		}
		@Override public int getResponseCode() throws IOException { mode(); return c.getResponseCode(); }
		@Override public String getResponseMessage() throws IOException { mode(); return c.getResponseMessage(); }
		@Override public void disconnect() { c.disconnect(); }
		@Override public boolean usingProxy() { return c.usingProxy(); }
		@Override public void setRequestMethod(String m) throws ProtocolException { c.setRequestMethod(m); }
		@Override public String getRequestMethod() { return c.getRequestMethod(); }
		@Override public void setDoOutput(boolean b) { c.setDoOutput(b); }
		@Override public boolean getDoOutput() { return c.getDoOutput(); }
		@Override public void setDoInput(boolean b) { c.setDoInput(b); }
		@Override public boolean getDoInput() { return c.getDoInput(); }
		@Override public void setUseCaches(boolean b) { c.setUseCaches(b); }
		@Override public void setAllowUserInteraction(boolean b) { c.setAllowUserInteraction(b); }
		@Override public void setInstanceFollowRedirects(boolean b) { c.setInstanceFollowRedirects(b); }
		@Override public void setConnectTimeout(int t) { c.setConnectTimeout(t); }
		@Override public void setReadTimeout(int t) { c.setReadTimeout(t); }
		@Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
		@Override public void addRequestProperty(String k, String v) { c.addRequestProperty(k, v); }
		@Override public String getRequestProperty(String k) { return c.getRequestProperty(k); }
		@Override public Map<String, List<String>> getRequestProperties() { return c.getRequestProperties(); }
		@Override public String getHeaderField(String k) { mode(); return c.getHeaderField(k); }
		@Override public String getHeaderField(int i) { mode(); return c.getHeaderField(i); }
		@Override public String getHeaderFieldKey(int i) { mode(); return c.getHeaderFieldKey(i); }
		@Override public Map<String, List<String>> getHeaderFields() { mode(); return c.getHeaderFields(); }
		@Override public int getContentLength() { mode(); return c.getContentLength(); }
		@Override public long getContentLengthLong() { mode(); return c.getContentLengthLong(); }
		@Override public String getContentType() { mode(); return c.getContentType(); }
		@Override public String getCipherSuite() { return c.getCipherSuite(); }
		@Override public Certificate[] getLocalCertificates() { return c.getLocalCertificates(); }
		@Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return c.getServerCertificates(); }
		@Override public void setSSLSocketFactory(SSLSocketFactory f) { c.setSSLSocketFactory(f); }
		@Override public SSLSocketFactory getSSLSocketFactory() { return c.getSSLSocketFactory(); }
		@Override public void setHostnameVerifier(HostnameVerifier v) { c.setHostnameVerifier(v); }
		@Override public HostnameVerifier getHostnameVerifier() { return c.getHostnameVerifier(); }
	}
}
