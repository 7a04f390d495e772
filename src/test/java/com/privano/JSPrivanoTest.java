/*
 * Robolectric test of the JSPrivano bridge from end to end. It registers the bridge on a WebView,
 * takes the registered object back, and calls its dataEncrypt against a local handshake server. It
 * then waits until the WebView loads a javascript: URL that calls the named callback with the
 * server's answer.
 */
package com.privano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import handshake.HandshakeServer;

@RunWith(RobolectricTestRunner.class)
public class JSPrivanoTest {

    @Test
    public void pageGetsTheServersAnswerInItsCallback() throws Exception {
        // Port 0 picks a free port, and the handler sits on "/pay", the interface name passed to
        // dataEncrypt below.
        HttpServer server = HandshakeServer.start(0, "/pay");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            WebView webView = new WebView(activity);
            activity.setContentView(webView);
            new JSPrivano(webView).register();
            ShadowWebView shadow = shadowOf(webView);
            assertTrue(shadow.getLastLoadedUrl().contains("function webDataEncrypt(encryptStr, uniqueCode,serverUrl,serverInterface,callback)"));

            JSPrivano page = (JSPrivano) shadow.getJavascriptInterface("JSWebPrivano");
            // The apostrophe and the non-ASCII text test how the answer is quoted into the
            // callback URL.
            page.dataEncrypt("{\"name\":\"O'Brien\",\"city\":\"北京\"}", "u1",
                    "http://127.0.0.1:" + server.getAddress().getPort(), "/pay", "app.onResult");

            // The answer arrives after dataEncrypt returns. The loop idles the main looper every
            // 20 ms until a callback URL appears or 20 s pass, and a timeout shows up as a failed
            // assertion that carries the last URL.
            long deadline = System.currentTimeMillis() + 20000;
            while (!shadow.getLastLoadedUrl().contains("f.call") && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            String url = shadow.getLastLoadedUrl();
            assertTrue(url, url.startsWith("javascript:(function(){var p='app.onResult'.split('.')"));
            // The server returns the text it received, so the callback gets the sent JSON, with
            // its apostrophe escaped as \' inside the single-quoted JS string.
            assertTrue(url, url.endsWith("f.call(t,'{\"name\":\"O\\'Brien\",\"city\":\"北京\"}');})();"));
        } finally {
            server.stop(0);
        }
    }
}
