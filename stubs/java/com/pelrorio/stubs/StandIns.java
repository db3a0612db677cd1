package com.pelrorio.stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the servers the SDK and the demo call (ad server, statistics, update repository,
 * voice server). It is not the real service: one local server on port 80 (http) and one on 443
 * (https, self-signed certificate in stubs/keystore.p12) answer every host that stubs/hosts maps
 * to 127.0.0.1, and route each request by host and path.
 */
public class StandIns extends Dispatcher {
    public static final String STORE_PASSWORD = "stubpass";

    private static StandIns running;

    private final MockWebServer http = new MockWebServer();
    private final MockWebServer https = new MockWebServer();
    private final List<String> hits = new ArrayList<>();

    public final AdServer adServer = new AdServer();
    public final UpdateRepository updateRepository = new UpdateRepository();
    public final VoiceServer voiceServer = new VoiceServer();

    /**
     * Starts the stand-ins once per JVM; later calls return the running ones with their log
     * cleared.
     */
    public static synchronized StandIns start() throws Exception {
        if (running == null) {
            StandIns standIns = new StandIns();
            standIns.http.setDispatcher(standIns);
            standIns.https.setDispatcher(standIns);
            standIns.https.useHttps(sslContext().getSocketFactory(), false);
            // HTTP/1.1 keeps the Host header (HTTP/2 sends :authority) and allows websockets.
            standIns.https.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
            standIns.http.start(80);
            standIns.https.start(443);
            running = standIns;
        }
        running.clear();
        return running;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.dir", "stubs") + "/keystore.p12")) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        String host = request.getHeader("Host");
        if (host != null && host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        synchronized (hits) {
            hits.add(host + request.getPath());
            hits.notifyAll();
        }
        System.out.println("stand-in: " + request.getMethod() + " " + host + request.getPath());
        if (request.getPath().startsWith("/voice")) {
            return voiceServer.dispatch(request);
        }
        if ("updates.example".equals(host)) {
            return updateRepository.dispatch(request);
        }
        return adServer.dispatch(host, request);
    }

    /**
     * Every request seen since the last clear, as host + path with query.
     */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    public void clear() {
        updateRepository.latest = null;
        synchronized (hits) {
            hits.clear();
        }
    }

    /**
     * Waits up to timeoutMs for a request whose host + path contains the given text.
     */
    public boolean awaitHit(String contains, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (hits) {
            while (true) {
                for (String hit : hits) {
                    if (hit.contains(contains)) return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                hits.wait(left);
            }
        }
    }
}
