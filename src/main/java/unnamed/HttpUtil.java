/*
 * Sends one form-typed POST through HttpURLConnection and returns the response body as UTF-8 text,
 * or null for any status other than 200. The shorter overload only forwards the call with no
 * cookie, and the connection is dropped whether the call returns or throws.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the handshake messages to the server.
 */
public class HttpUtil {

    public static String postRequest(String url, String message) throws Exception {
        return postRequest(url, message, null);
    }

    /**
     * Posts the URL-encoded message, with the cookie header when given.
     * @return the response body, or null unless the server answers 200
     */
    public static String postRequest(String url, String message, String cookieHeader) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // getOutputStream throws unless output is enabled first.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (cookieHeader != null) {
                connection.setRequestProperty("Cookie", cookieHeader);
            }
            final OutputStream out = connection.getOutputStream();
            // The message bytes go out unchanged, so any form encoding is the caller's job.
            out.write(message.getBytes("UTF-8"));
            out.close();

            // Reading the status is what sends the request; a redirect or an error status gives
            // null, while a failed connection throws.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server names.
            return body.toString("UTF-8");
        } finally {
            // This runs on the null return and on exceptions alike.
            connection.disconnect();
        }
    }
}
