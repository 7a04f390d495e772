/*
 * Stand-in for the real handshake server, which can't be had here. It speaks the handshake as the
 * client in com.privano.WebPrivanoUtil implies it (hello, exchange, success under <address>/shttp/)
 * and answers success with the text it received, encrypted with the session's key and IV.
 * Its key and self-signed certificate, which names 127.0.0.1, are in stubs/server.p12 (password "privano");
 * a client trusts it through its trust store.
 * Start it from the project's root after the build:
 *   java -cp target/classes:target/test-classes handshake.HandshakeServer 8080
 */
package handshake;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.Crypto;

public class HandshakeServer implements HttpHandler {

    private static final char[] PASSWORD = "privano".toCharArray();
    private static final String COOKIE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public final PrivateKey privateKey;
    public final byte[] certificate;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    private static class Session {
        byte[] clientRandom;
        byte[] clientId;
        byte[] serverRandom;
        byte[] key;
        byte[] iv;
    }

    public HandshakeServer() throws Exception {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            store.load(in, PASSWORD);
        }
        privateKey = (PrivateKey) store.getKey("server", PASSWORD);
        certificate = store.getCertificate("server").getEncoded();
    }

    /** Serves the handshake under the path, "/" for any interface. */
    public static HttpServer start(int port, String path) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, new HandshakeServer());
        server.start();
        System.out.println("Handshake stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String body = URLDecoder.decode(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
        byte[] answer;
        try {
            if (path.endsWith("/shttp/hello")) {
                answer = hello(Base64.getMimeDecoder().decode(body));
            } else if (path.endsWith("/shttp/exchange")) {
                answer = exchange(exchange.getRequestHeaders().getFirst("Cookie"), Base64.getMimeDecoder().decode(body));
            } else if (path.endsWith("/shttp/success")) {
                answer = success(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (Exception e) {
            answer = status(0x02);
        }
        final byte[] text = Base64.getEncoder().encode(answer);
        exchange.sendResponseHeaders(200, text.length);
        exchange.getResponseBody().write(text);
        exchange.close();
    }

    /** A 5-byte status: 4-byte length, then the code. */
    public static byte[] status(int code) {
        return Crypto.concat(Crypto.intToBytes(1), new byte[]{(byte) code});
    }

    private byte[] hello(byte[] message) throws Exception {
        if (message.length != 76 || !Arrays.equals(Arrays.copyOf(message, 4), Crypto.intToBytes(72))) {
            return status(0x02);
        }
        final Session session = new Session();
        session.clientRandom = Arrays.copyOfRange(message, 4, 36);
        session.clientId = Arrays.copyOfRange(message, 36, 76);
        session.serverRandom = Crypto.randomBytes(32);

        final SecureRandom random = new SecureRandom();
        final StringBuilder cookie = new StringBuilder();
        while (cookie.length() < 100) {
            cookie.append(COOKIE_CHARS.charAt(random.nextInt(COOKIE_CHARS.length())));
        }
        sessions.put(cookie.toString(), session);

        byte[] answer = Crypto.concat(Crypto.randomBytes(32), session.serverRandom);
        answer = Crypto.concat(answer, cookie.toString().getBytes(StandardCharsets.US_ASCII));
        answer = Crypto.concat(answer, certificate);
        return Crypto.concat(Crypto.intToBytes(answer.length), answer);
    }

    private byte[] exchange(String cookieHeader, byte[] message) throws Exception {
        final Session session = cookieHeader == null ? null : sessions.get(cookieHeader.replace("cookieSession=", ""));
        if (session == null) {
            return status(0x03);
        }
        if (message.length < 36 || !Arrays.equals(Arrays.copyOf(message, 4), Crypto.intToBytes(message.length - 4))) {
            return status(0x02);
        }
        final byte[] encrypted = Arrays.copyOfRange(message, 36, message.length);
        if (!Arrays.equals(Crypto.sha256(encrypted), Arrays.copyOfRange(message, 4, 36))) {
            return status(0x04);
        }
        final byte[] preMasterSecret;
        try {
            final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            preMasterSecret = rsa.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            return status(0x04);
        }

        // The same derivation as the client's: master secret, then WebPrivanoUtil.deriveKeys.
        final byte[] masterSecret = Crypto.deriveKey(certificate, "master_secret".getBytes(),
                Crypto.concat(Crypto.mixHashes(session.clientRandom, session.clientId), session.serverRandom), 32);
        final byte[] seed = Crypto.concat(preMasterSecret, session.serverRandom);
        final byte[] masterSecretOne = Crypto.deriveKey(masterSecret, "master_secret1".getBytes(), seed, 32);
        final byte[] keyBlock = Crypto.hashChain(Crypto.deriveKey(masterSecretOne, "key_extension".getBytes(), seed, 32));
        session.key = Crypto.firstThirtyTwoBytes(keyBlock);
        session.iv = Crypto.tailSixteenBytes(keyBlock);
        return status(0x90);
    }

    private byte[] success(String body) throws Exception {
        final String cookie = field(body, "Cookie");
        final String et = field(body, "ET");
        final String digest = field(body, "digest");
        if (cookie == null || et == null || digest == null) {
            return status(0x02);
        }
        final Session session = sessions.get(cookie);
        if (session == null || session.key == null) {
            return status(0x03);
        }
        final byte[] etBytes = Base64.getMimeDecoder().decode(et);
        if (!Arrays.equals(Crypto.hmacSha256(etBytes, session.key), Base64.getMimeDecoder().decode(digest))) {
            return status(0x04);
        }
        final byte[] received = Crypto.aesDecrypt(etBytes, session.key, session.iv);
        if (received == null) {
            return status(0x04);
        }
        final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(session.key, "AES"), new IvParameterSpec(session.iv));
        return aes.doFinal(received);
    }

    private static String field(String json, String name) {
        final Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }
}
