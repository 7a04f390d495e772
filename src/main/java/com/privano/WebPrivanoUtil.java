/*
 * Runs a three-step keyed exchange with a server over HTTP POST and reports the outcome to a
 * WebPrivanoListener. webPrivano starts a worker thread that sends hello (client random and a
 * 40-byte client id). It reads server random, session cookie and a certificate from the reply,
 * checks that certificate, and sends a fresh pre-master secret encrypted with its key. It then
 * derives an AES key and IV and posts the data encrypted with an HMAC digest. Steps must run in
 * this order, since each fills fields the next one reads.
 */
package com.privano;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import unnamed.Crypto;
import unnamed.HttpUtil;
import unnamed.RsaUtil;

public class WebPrivanoUtil {

    // 根据错误码，返回客户端定义的错误描述
    private byte[] errorCode = new byte[1];

    /**
     * Time bytes followed by 28 random bytes, set in sendHelloRequest and later mixed with
     * clientId into sharedSecret.
     */
    private byte[] clientRandom;
    /**
     * After sendHelloRequest this always holds exactly 40 bytes, whatever length Crypto.macAddress
     * returns.
     */
    private byte[] clientId; // 40;
    private byte[] serverRandom; // 32;
    private byte[] sessionCookie; // 100;

    /**
     * Every byte of the hello reply from offset 168 onward. It is parsed both as an X.509
     * certificate and by RsaUtil for the RSA public key.
     */
    private byte[] serverKeyBytes;
    private byte[] sharedSecret;
    private byte[] masterSecret;
    private byte[] preMasterSecret;
    private byte[] encryptKey;
    private byte[] iv;

    /**
     * Session cookie bytes decoded as a string in sendExchangeRequest. It goes into the success
     * body's Cookie field, while cookieHeader sends it as cookieSession=... on the exchange and
     * success requests.
     */
    private String cookieValue;
    private String cookieHeader;

    private WebPrivanoListener listener;


    public WebPrivanoUtil(WebPrivanoListener listener) {
        this.listener = listener;
    }

    /**
     * 开启一个线程完成握手并发送加密数据
     */
    public void webPrivano(final String url, final String interfaceName, final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取服务器请求地址
                    String requestAddress = url;
                    if (!url.contains("http")) {
                        requestAddress = "http://" + url;
                    }
                    // "api" and "/api" both give base + "/api". A null or empty interfaceName
                    // falls back to /bbap. Each step then appends its own /shttp/... suffix.
                    if (!TextUtils.isEmpty(interfaceName)) {
                        if (interfaceName.startsWith("/")) {
                            requestAddress += interfaceName;
                        } else {
                            requestAddress += "/" + interfaceName;
                        }
                    } else {
                        requestAddress += "/bbap";
                    }

                    /**
                     * hello 报文发送
                     */
                    // hello 报文返回
                    String helloResp = sendHello(requestAddress);
                    if (null == helloResp) {
                        setErrorCode(WebPrivanoUtil.this, Crypto.hexToBytes("F0"));
                        if (getListener(WebPrivanoUtil.this) != null) {
                            getListener(WebPrivanoUtil.this).onError(
                                    buildErrorBytes(WebPrivanoUtil.this, getErrorCode(WebPrivanoUtil.this)));
                            return;
                        }
                    }
                    //解析服务器发来的hello消息
                    byte[] helloRespByte = Base64.decode(helloResp, Base64.DEFAULT);
                    // A 5-byte decoded reply is treated as an error frame whose last byte is the
                    // server's code; for example, a frame ending in 03 yields the "无效会话" message.
                    if (helloRespByte != null && helloRespByte.length == 5) {
                        getErrorCode(WebPrivanoUtil.this)[0] = helloRespByte[4];

                        if (getListener(WebPrivanoUtil.this) != null) {
                            getListener(WebPrivanoUtil.this).onError(
                                    buildErrorBytes(WebPrivanoUtil.this, getErrorCode(WebPrivanoUtil.this)));
                            return;
                        }
                    }


                    /**
                     * exchange 请求发送
                     */
                    String exchangeResp = sendExchange(helloRespByte, requestAddress);
                    if (null == exchangeResp) {
                        setErrorCode(WebPrivanoUtil.this, Crypto.hexToBytes("F0"));
                        if (getListener(WebPrivanoUtil.this) != null) {
                            getListener(WebPrivanoUtil.this).onError(
                                    buildErrorBytes(WebPrivanoUtil.this, getErrorCode(WebPrivanoUtil.this)));
                        }
                        return;
                    }

                    //解析服务器发过来的exchange响应消息
                    byte[] exchangeRespByte = Base64.decode(exchangeResp, Base64.DEFAULT);
                    // Unlike the hello and success checks, a 5-byte exchange reply ending in 0x90
                    // is not an error and the flow continues. The exchange reply is not read
                    // otherwise.
                    if (exchangeRespByte != null && exchangeRespByte.length == 5
                            && exchangeRespByte[4] != Crypto.hexToBytes("90")[0]) {
                        getErrorCode(WebPrivanoUtil.this)[0] = exchangeRespByte[4];

                        if (getListener(WebPrivanoUtil.this) != null) {
                            getListener(WebPrivanoUtil.this).onError(
                                    buildErrorBytes(WebPrivanoUtil.this, getErrorCode(WebPrivanoUtil.this)));
                        }
                        return;
                    }


                    // 密钥派生
                    deriveKeys(getMasterSecret(WebPrivanoUtil.this), getPreMasterSecret(WebPrivanoUtil.this));
                    /**
                     * success 请求发送
                     */
                    String successResp = sendSuccess(requestAddress, data);
                    if (null == successResp) {
                        setErrorCode(WebPrivanoUtil.this, Crypto.hexToBytes("F0"));

                        if (getListener(WebPrivanoUtil.this) != null) {
                            getListener(WebPrivanoUtil.this).onError(
                                    buildErrorBytes(WebPrivanoUtil.this, getErrorCode(WebPrivanoUtil.this)));
                        }
                        return;
                    }

                    byte[] successRespByte = Base64.decode(successResp, Base64.DEFAULT);

                    if (null != successRespByte && successRespByte.length == 5) {
                        getErrorCode(WebPrivanoUtil.this)[0] = successRespByte[4];

                        if (getListener(WebPrivanoUtil.this) != null) {
                            getListener(WebPrivanoUtil.this).onError(
                                    buildErrorBytes(WebPrivanoUtil.this, getErrorCode(WebPrivanoUtil.this)));
                        }
                        return;
                    }

                    // The reply is decrypted with the same key and IV that encrypted the request.
                    // The plain text goes to onSuccess as bytes in the platform charset.
                    byte[] successRespSecret = Crypto.aesDecrypt(successRespByte,
                            getEncryptKey(WebPrivanoUtil.this), getIv(WebPrivanoUtil.this));
                    String message = new String(successRespSecret);
                    if (getListener(WebPrivanoUtil.this) != null) {
                        getListener(WebPrivanoUtil.this).onSuccess(message.getBytes());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setErrorCode(WebPrivanoUtil.this, Crypto.hexToBytes("F0"));

                    if (getListener(WebPrivanoUtil.this) != null) {
                        getListener(WebPrivanoUtil.this).onError(
                                buildErrorBytes(WebPrivanoUtil.this, getErrorCode(WebPrivanoUtil.this)));
                    }
                }
            }
        }).start();
    }


    private String sendSuccessRequest(String url, String data) throws Exception {
        // The digest field holds an HMAC-SHA256 over the ciphertext bytes, keyed with the same
        // encryptKey used for encryption.
        byte[] buProtectByte = Crypto.aesEncrypt(data, encryptKey, iv);
        // 发送成功信息报文
        String buProtect = Base64.encodeToString(buProtectByte, Base64.DEFAULT);
        byte[] buDigestBytes = Crypto.hmacSha256(buProtectByte, encryptKey);
        String buDigest = Base64.encodeToString(buDigestBytes, Base64.DEFAULT);

        Messagebody messagebody = new Messagebody();
        messagebody.setREQ_BODY(new Messagebody.ReqBody());
        messagebody.getREQ_BODY().setDigest(buDigest);
        messagebody.getREQ_BODY().setCookie(cookieValue);
        messagebody.getREQ_BODY().setEt(buProtect);

        // URL编码
        String message = URLEncoder.encode(messagebody.toString().replaceAll("\\n", ""), "UTF-8");
        // Posted to base + /shttp/success with the cookie header set by the exchange step.
        return HttpUtil.postRequest(url + "/shttp/success", message, cookieHeader);
    }

    /**
     * 第二阶段请求：交换预主密钥
     */
    private String sendExchangeRequest(byte[] buReceiveHello, String url) throws Exception {
        // 版本、随机数区域
        byte[] allRandomArea = new byte[32];
        // Hello reply layout read here: bytes 4–35 go to allRandomArea, 36–67 are the server
        // random, 68–167 the session cookie, and 168 to the end the server certificate. A
        // 1,000-byte reply, for example, yields an 832-byte serverKeyBytes.
        System.arraycopy(buReceiveHello, 4, allRandomArea, 0, 32);

        serverRandom = new byte[32];
        System.arraycopy(buReceiveHello, 36, serverRandom, 0, 32);

        sessionCookie = new byte[100];
        System.arraycopy(buReceiveHello, 68, sessionCookie, 0, 100);

        serverKeyBytes = new byte[buReceiveHello.length - 168];
        System.arraycopy(buReceiveHello, 168, serverKeyBytes, 0, buReceiveHello.length - 168);

        // Crypto.deriveKey receives serverKeyBytes, the label master_secret and sharedSecret
        // followed by serverRandom, and is asked for 32 bytes.
        sharedSecret = Crypto.mixHashes(clientRandom, clientId);
        masterSecret = Crypto.deriveKey(serverKeyBytes, "master_secret".getBytes(), Crypto.concat(sharedSecret, serverRandom), 32);


        // 成功信息ET中的随机数 28位
        preMasterSecret = Crypto.concat(Crypto.currentTimeBytes(), Crypto.randomBytes(28));
        // 验证服务器证书：须由受信任的机构签发，并写明请求的主机，否则抛出异常
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(serverKeyBytes));
        // Initialising with a null KeyStore selects the platform's default trusted roots. The
        // first trust manager is cast to X509TrustManager and checks the lone certificate with
        // auth type RSA, throwing CertificateException on failure.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        ((X509TrustManager) trustManagerFactory.getTrustManagers()[0]).checkServerTrusted(new X509Certificate[]{certificate}, "RSA");
        // Host check example: host api.host.test (length 13) with a SAN of *.host.test (length
        // 11). The host ends with .host.test, and its first dot is at index 3 = 13 − 11 + 1, so it
        // matches. a.api.host.test fails because its first dot is at 1, not 5. Since matches are
        // OR-ed with |=, one matching entry is enough, and a certificate without SANs always
        // fails.
        String host = new URL(url).getHost().toLowerCase(Locale.ROOT);
        boolean hostNamed = false;
        if (certificate.getSubjectAlternativeNames() != null) {
            for (List<?> name : certificate.getSubjectAlternativeNames()) {
                String value = String.valueOf(name.get(1)).toLowerCase(Locale.ROOT);
                // 2 为域名（可用 *. 通配最左一级），7 为 IP 地址
                boolean dns = name.get(0).equals(2);
                hostNamed |= (dns || name.get(0).equals(7)) && value.equals(host)
                        || dns && value.startsWith("*.") && host.endsWith(value.substring(1))
                        && host.indexOf('.') == host.length() - value.length() + 1;
            }
        }
        if (!hostNamed) {
            throw new CertificateException("证书未写明主机 " + host);
        }
        // 公钥加密
        PublicKey publicKey = RsaUtil.parsePublicKey(serverKeyBytes);
        byte[] encryptPremaster = RsaUtil.encrypt(preMasterSecret, publicKey);
        // 哈希
        byte[] encryptPremasterHash = Crypto.sha256(encryptPremaster);
        encryptPremaster = Crypto.concat(encryptPremasterHash, encryptPremaster);
        byte[] length = Crypto.intToBytes(encryptPremaster.length);
        encryptPremaster = Crypto.concat(length, encryptPremaster);
        String preMasterCbs = Base64.encodeToString(encryptPremaster, Base64.DEFAULT);

        // URL编码
        String message = URLEncoder.encode(preMasterCbs, "UTF-8");
        // The cookie bytes are decoded with the platform default charset. Both cookie fields are
        // set here and reused unchanged by the success request.
        cookieValue = new String(sessionCookie);
        cookieHeader = "cookieSession=" + cookieValue;
        return HttpUtil.postRequest(url + "/shttp/exchange", message, cookieHeader);
    }

    /**
     * 密钥派生
     */
    private void deriveKeys(byte[] masterSecret, byte[] preMasterSecret) throws Exception {
        // Two chained derivations, both seeded with preMasterSecret followed by serverRandom:
        // master_secret1 from masterSecret, then key_extension from that result. Crypto.hashChain
        // expands the second result into keyBlock.
        byte[] masterSecretOne = Crypto.deriveKey(masterSecret, "master_secret1".getBytes(), Crypto.concat(preMasterSecret, serverRandom), 32);
        byte[] keyExtension = Crypto.deriveKey(masterSecretOne, "key_extension".getBytes(), Crypto.concat(preMasterSecret, serverRandom), 32);

        byte[] keyBlock = Crypto.hashChain(keyExtension);

        // encryptKey and iv are both cut from keyBlock, so they change whenever preMasterSecret or
        // serverRandom changes.
        encryptKey = Crypto.firstThirtyTwoBytes(keyBlock);
        iv = Crypto.tailSixteenBytes(keyBlock);
    }

    private byte[] buildErrorMessage(byte[] errorCode) {
        // Upper-casing lets "f0" and "F0" match alike. A code that is not listed leaves the
        // message empty, giving {"ErrorMessage":""}.
        String code = Crypto.toHex(errorCode).toUpperCase();
        String errorMessage = "";
        switch (code) {
            case "01":
                errorMessage = "无有效证书";
                break;
            case "02":
                errorMessage = "报文格式错误";
                break;
            case "03":
                errorMessage = "无效会话";
                break;
            case "04":
                errorMessage = "解密失败";
                break;
            case "F0":
                errorMessage = "其它异常";
                break;

        }
        return ("{\"ErrorMessage\":\"" + errorMessage + "\"}").getBytes();
    }


    private String sendHelloRequest(String url) throws Exception {
        // 第一阶段请求地址
        url += "/shttp/hello";

        byte[] clientHelloHeader = new byte[0];

        // The hello message is the integer 72 encoded by Crypto.intToBytes, then clientRandom,
        // then the 40-byte clientId.
        byte[] clientHelloHeaderLength = Crypto.intToBytes(72);

        clientHelloHeader = Crypto.concat(clientHelloHeader, clientHelloHeaderLength);

        // 28位随机数
        byte[] ranData = Crypto.randomBytes(28);

        clientRandom = Crypto.concat(Crypto.currentTimeBytes(), ranData);
        byte[] clientHelloByte = Crypto.concat(clientHelloHeader, clientRandom);

        clientId = new byte[40];
        byte[] buClientIdOne = Crypto.macAddress();

        byte[] buZero = new byte[40];
        for (int i = 0; i < buZero.length; i++) {
            buZero[i] = 0;
        }

        // Null gives 40 zero bytes. A shorter MAC is copied to the front and zero-padded, so 6
        // bytes fill indexes 0–5 and 34 zeros follow. Exactly 40 bytes is used as is. A longer one
        // leaves the fresh zero-filled array.
        if (null == buClientIdOne) {
            clientId = buZero;
        } else if (buClientIdOne.length < 40) {
            System.arraycopy(buClientIdOne, 0, clientId, 0, buClientIdOne.length);
            System.arraycopy(buZero, 0, clientId, buClientIdOne.length, 40 - buClientIdOne.length);
        } else if (buClientIdOne.length == 40) {
            clientId = buClientIdOne;
        }

        // Client_hello Rnd
        byte[] clientHello = Crypto.concat(clientHelloByte, clientId);
        String clientHelloCbs = Base64.encodeToString(clientHello, Base64.DEFAULT);

        // URL编码
        String message = URLEncoder.encode(clientHelloCbs, "UTF-8");

        // Hello is posted without a cookie header, because the session cookie only arrives in its
        // reply.
        return HttpUtil.postRequest(url, message);
    }

    private String sendSuccess(String url, String data) throws Exception {
        return sendSuccessRequest(url, data);
    }

    /**
     * 协商主密钥
     */
    private String sendExchange(byte[] buReceiveHello, String url) throws Exception {

        return sendExchangeRequest(buReceiveHello, url);
    }


    private String sendHello(String url) throws Exception {
        // 第一阶段请求
        return sendHelloRequest(url);
    }

    /**
     * These static accessors reach one instance's private state. The worker thread in webPrivano
     * uses them for the listener, error code, secrets, key and IV.
     */
    public static WebPrivanoListener getListener(WebPrivanoUtil util) {
        return util.listener;
    }

    /**
     * Returns the live array, so getErrorCode(u)[0] = b changes the code in place, whereas
     * setErrorCode swaps in a new array.
     */
    public static byte[] getErrorCode(WebPrivanoUtil util) {
        return util.errorCode;
    }

    public static void setErrorCode(WebPrivanoUtil util, byte[] byteErrorCode) {
        util.errorCode = byteErrorCode;
    }

    public static byte[] buildErrorBytes(WebPrivanoUtil util, byte[] byteError) {
        return util.buildErrorMessage(byteError);
    }

    public static String sendHello(WebPrivanoUtil util, String requestAddress) throws Exception {
        return util.sendHello(requestAddress);
    }

    /**
     * Both secrets stay null until sendExchangeRequest has run for this instance.
     */
    public static byte[] getMasterSecret(WebPrivanoUtil util) {
        return util.masterSecret;
    }

    public static byte[] getPreMasterSecret(WebPrivanoUtil util) {
        return util.preMasterSecret;
    }

    public static void deriveKeysFrom(WebPrivanoUtil util, byte[] masterSecret, byte[] preMasterSecret) throws Exception {
        util.deriveKeys(masterSecret, preMasterSecret);
    }

    public static String sendExchange(WebPrivanoUtil util, byte[] buReceiveHello, String requestAddress) throws Exception {
        return util.sendExchange(buReceiveHello, requestAddress);
    }

    public static String sendSuccess(WebPrivanoUtil util, String requestAddress, String data) throws Exception {

        return util.sendSuccess(requestAddress, data);
    }

    /**
     * encryptKey and iv stay null until deriveKeys has run, so calling sendSuccessRequest earlier
     * passes null key material to Crypto.
     */
    public static byte[] getEncryptKey(WebPrivanoUtil util) {
        return util.encryptKey;
    }

    public static byte[] getIv(WebPrivanoUtil util) {
        return util.iv;
    }

}
