/*
 * A thin client over Apache HttpClient 4.5. newInstance builds a pooled client with a fixed user
 * agent, 60-second connect and read timeouts, and the library's own decompression turned off, so
 * bodies keep their gzip encoding until getUngzippedContent wraps them. execute adds a per-request
 * config only when the request carries none, taking the expect-continue flag from the shared
 * params at that moment. https connections go through TlsSocketFactory, which connects a plain
 * socket and then layers TLS with host name checking over it.
 */
package com.veldalin.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Stand-in for Android's android.net.http.AndroidHttpClient (gone from current Android), with
 * the members this app calls, written over Apache HttpClient 4.5. Responses come back as sent:
 * gzip is asked for per request (modifyRequestToAcceptGzipResponse) and unpacked by the reader
 * (getUngzippedContent). Of the values set through getParams(), the expect-continue flag applies.
 */
public final class AndroidHttpClient {

    /**
     * 60 * 1000 = 60000 ms, used for both the connect and the socket read timeout.
     */
    private static final int TIMEOUT = 60 * 1000;

    private static final RequestConfig CONFIG = RequestConfig.custom()
            .setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();

    /**
     * Owns the connection pool; every execute goes through it and close shuts it.
     */
    private final CloseableHttpClient delegate;

    /**
     * Read only for the expect-continue flag in execute, so a change applies to requests executed
     * later that have no config of their own.
     */
    private final HttpParams params = new BasicHttpParams();

    private AndroidHttpClient(String userAgent) {
        // Apache's own https factory cannot load next to the org.apache.http classes that
        // android.jar still carries, so https goes through TlsSocketFactory below.
        delegate = HttpClientBuilder.create()
                .setConnectionManager(new PoolingHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                .register("https", new TlsSocketFactory())
                                .build()))
                .setUserAgent(userAgent)
                .setDefaultRequestConfig(CONFIG)
                .disableContentCompression()
                .build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return params;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // A request that already has a RequestConfig keeps it, timeouts included; a request that
        // is not an HttpRequestBase gets the client default CONFIG without the expect-continue
        // flag.
        if (request instanceof HttpRequestBase && ((HttpRequestBase) request).getConfig() == null) {
            ((HttpRequestBase) request).setConfig(RequestConfig.copy(CONFIG)
                    .setExpectContinueEnabled(HttpProtocolParams.useExpectContinue(params)).build());
        }
        return delegate.execute(request);
    }

    public void close() {
        try {
            delegate.close();
        } catch (IOException e) {
            // A failure on close is logged, not thrown, so callers need no try block.
            Utils.printStackTrace(e);
        }
    }

    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        // addHeader appends rather than replaces, so two calls send two Accept-Encoding headers.
        request.addHeader("Accept-Encoding", "gzip");
    }

    /**
     * The entity's content, unpacked when the server sent it gzipped.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream in = entity.getContent();
        if (in == null) {
            return null;
        }
        Header encoding = entity.getContentEncoding();
        // A substring match on the lower-cased value, so "GZIP" and "x-gzip" both count;
        // GZIPInputStream reads the gzip header at once and throws an IOException if the body is
        // not gzip.
        if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        return in;
    }

    /**
     * TLS sockets from the platform's default factory, with the host name checked against the
     * certificate during the handshake.
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            // Unconnected; connectSocket binds and connects it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
                throws IOException {
            // The pool may pass in a socket from createSocket; on null one is made here.
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            sock.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, goes to the TLS layer, so that name is the
            // one checked against the certificate.
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters sslParams = ssl.getSSLParameters();
            // "HTTPS" makes the handshake fail when the certificate does not match the target
            // name.
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(sslParams);
            // Handshaking here makes a certificate or name failure appear as an IOException during
            // connect instead of at the first read.
            ssl.startHandshake();
            return ssl;
        }
    }
}
