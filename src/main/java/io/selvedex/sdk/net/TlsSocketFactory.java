/*
 * Wraps the platform TLS socket factory built from the given trust managers and random source, and
 * passes every socket it creates through applyLegacyProtocols before returning it. On devices
 * whose API level is from JELLY_BEAN to KITKAT_WATCH inclusive, that step sets the enabled
 * protocols of each SSLSocket to TLSv1, TLSv1.1 and TLSv1.2. On other levels sockets come back
 * unchanged. Cipher suite queries go straight to the wrapped factory.
 */
package io.selvedex.sdk.net;

import android.os.Build;

import io.selvedex.sdk.component.AbxLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSLSocketFactory that explicitly enables TLSv1, TLSv1.1 and TLSv1.2 on sockets
 * created on API levels 16 to 20 (JellyBean to KitKat).
 */
public class TlsSocketFactory extends SSLSocketFactory {
	/**
	 * Set once in the constructor. All socket creation and cipher suite lookups forward to it, so
	 * replacing it changes every later call.
	 */
	public SSLSocketFactory delegate;

	public TlsSocketFactory(TrustManager[] managers, SecureRandom secure) throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered. The supplied trust managers
		// decide which servers are accepted.
		context.init(null, managers, secure);
		this.delegate = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return this.delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return this.delegate.getSupportedCipherSuites();
	}

	/**
	 * Returns the very socket it was given, including null or a non-SSL socket. Any exception from
	 * setEnabledProtocols is logged and swallowed, so the socket still comes back with its default
	 * protocols.
	 */
	public final Socket applyLegacyProtocols(Socket socket) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH && socket != null && socket instanceof SSLSocket) {
				// enable TLSv1, TLSv1.1 and TLSv1.2 explicitly on API 16-20
				((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" });
			}
		} catch (Exception e) {
			AbxLog.e(e, true);
		}

		return socket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// The socket is still unconnected here, so the protocol list is in place before any
		// handshake.
		return this.applyLegacyProtocols(this.delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket socket, String hostname, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected plain socket. The protocol step applies to the new
		// layered socket.
		return this.applyLegacyProtocols(this.delegate.createSocket(socket, hostname, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return this.applyLegacyProtocols(this.delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		return this.applyLegacyProtocols(this.delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return this.applyLegacyProtocols(this.delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return this.applyLegacyProtocols(this.delegate.createSocket(address, port, localAddress, localPort));
	}
}
