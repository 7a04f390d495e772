/*
 * Checks that WebPrivanoUtil reports each outcome through its listener. send turns the callback
 * into a value by completing a future with "ok: " or "error: " plus the bytes. Each test sets up a
 * server, a context or a closed port, so that a known status or failure must produce a known error
 * message.
 */
package com.privano;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import handshake.HandshakeServer;

@RunWith(RobolectricTestRunner.class)
public class WebPrivanoUtilTest {

    /** Runs the handshake and gives "ok: answer" or "error: message". */
    private static String send(String url, String interfaceName, String message) throws Exception {
        final CompletableFuture<String> result = new CompletableFuture<String>();
        new WebPrivanoUtil(new WebPrivanoListener() {
            @Override
            public void onSuccess(byte[] dataByte) {
                result.complete("ok: " + new String(dataByte));
            }

            @Override
            public void onError(byte[] dataByte) {
                result.complete("error: " + new String(dataByte));
            }
        }).webPrivano(url, interfaceName, message);
        // If neither callback fires within 20 s, get throws and the test fails.
        return result.get(20, TimeUnit.SECONDS);
    }

    /**
     * Builds a handler that ignores the request and answers 200 with the Base64 of the 5-byte
     * status for the code, the same framing HandshakeServer uses.
     */
    private static HttpHandler answerStatus(final int code) {
        return exchange -> {
            byte[] text = Base64.getEncoder().encode(HandshakeServer.status(code));
            exchange.sendResponseHeaders(200, text.length);
            exchange.getResponseBody().write(text);
            exchange.close();
        };
    }

    @Test
    public void listenerGetsTheAnswerFromTheDefaultInterface() throws Exception {
        // The handshake is mounted only on "/bbap", so this passes only if an empty interface name
        // is sent there.
        HttpServer server = HandshakeServer.start(0, "/bbap");
        try {
            assertEquals("ok: 你好, world", send("127.0.0.1:" + server.getAddress().getPort(), "", "你好, world"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failuresReachTheListenerWithTheirMessage() throws Exception {
        int closedPort;
        // Try-with-resources closes the socket, which leaves a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("error: {\"ErrorMessage\":\"其它异常\"}", send("127.0.0.1:" + closedPort, "", "data"));

        // HttpServer routes a request to the longest matching context. The two contexts below
        // therefore override single steps, and every other path falls through to the handshake on
        // "/".
        HttpServer server = HandshakeServer.start(0, "/");
        // For "nocert" the hello step answers status 0x01, which should be reported as 无有效证书.
        server.createContext("/nocert/shttp/hello", answerStatus(0x01));
        // For "expired", hello and exchange run normally and only success answers 0x03, which
        // should be reported as 无效会话.
        server.createContext("/expired/shttp/success", answerStatus(0x03));
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("error: {\"ErrorMessage\":\"无有效证书\"}", send(address, "nocert", "data"));
            assertEquals("error: {\"ErrorMessage\":\"无效会话\"}", send(address, "expired", "data"));
            // The certificate names 127.0.0.1 only, and is trusted only through the trust store.
            assertEquals("error: {\"ErrorMessage\":\"其它异常\"}", send("localhost:" + server.getAddress().getPort(), "", "data"));
            // clearProperty returns the old value, and the finally block puts it back so the later
            // calls and tests see the trust store again.
            String trustStore = System.clearProperty("javax.net.ssl.trustStore");
            try {
                assertEquals("error: {\"ErrorMessage\":\"其它异常\"}", send(address, "", "data"));
            } finally {
                System.setProperty("javax.net.ssl.trustStore", trustStore);
            }
        } finally {
            server.stop(0);
        }
    }
}
