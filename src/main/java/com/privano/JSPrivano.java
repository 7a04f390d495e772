/*
 * Bridges page JavaScript to the native exchange. register exposes this object as JSWebPrivano and
 * defines a global webDataEncrypt function that forwards to dataEncrypt, so it must run before
 * page script calls webDataEncrypt. dataEncrypt starts a WebPrivanoUtil run whose success and
 * error bytes both go to sendCallback, which escapes them into a javascript: URL that invokes the
 * named callback on the WebView's thread.
 */
package com.privano;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JSPrivano {
    private final String TAG = "JSPrivano";
    private WebView webView = null;

    public JSPrivano(WebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void dataEncrypt(String data, String unid, String url, String interfaceName, final String callback) {
        WebPrivanoUtil encryUtil = new WebPrivanoUtil(new WebPrivanoListener() {
            @Override
            public void onSuccess(byte[] dataByte) {
                sendCallback(callback, dataByte);
            }

            @Override
            public void onError(byte[] dataByte) {
                sendCallback(callback, dataByte);
            }
        });

        encryUtil.webPrivano(url, interfaceName, data);
    }

    protected void sendCallback(String callBack, byte[] dataByte) {
        String data = null;
        try {
            data = new String(dataByte);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The script splits the callback name on dots and walks from window, keeping the parent in
        // t. For "app.cb", t becomes window.app and f becomes window.app.cb, so f.call(t, ...)
        // runs with app as this.
        final String jsCallBack = "javascript:(function(){var p='" + escapeJs(callBack)
                + "'.split('.'),t=window,f=window;for(var i=0;i<p.length;i++){t=f;f=f[p[i]];}"
                + "f.call(t,'" + escapeJs(data) + "');})();";
        // The listener fires on the worker thread, so loadUrl is posted to the WebView's message
        // queue.
        webView.post(new Runnable() {
            @Override
            public void run() {
                getWebView(JSPrivano.this).loadUrl(jsCallBack);
            }
        });
    }

    // 转义数据，使其只能作为单引号字符串内容，不会被当作脚本执行
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }



    public void register() {
        webView.addJavascriptInterface(this, "JSWebPrivano");
        webView.loadUrl("javascript: function webDataEncrypt(encryptStr, uniqueCode,serverUrl,serverInterface,callback){" +
                "JSWebPrivano.dataEncrypt(encryptStr, uniqueCode,serverUrl,serverInterface,callback);" +
                "}; ");
    }



    public static WebView getWebView(JSPrivano jsPrivano) {
        return jsPrivano.webView;
    }
}
