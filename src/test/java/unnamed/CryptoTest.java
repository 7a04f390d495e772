/*
 * Unit tests of the Crypto and RsaUtil helpers. They cover a derived key block driving an AES
 * round trip, and RSA encryption checked against the key pair that HandshakeServer loads. They
 * also cover hex and integer conversions and how deriveKey splits an odd-length secret.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.crypto.Cipher;

import org.junit.Test;

import handshake.HandshakeServer;

public class CryptoTest {

    @Test
    public void handshakeKeysEncryptAndDecrypt() throws Exception {
        byte[] keys = Crypto.hashChain(Crypto.deriveKey("master".getBytes(), "key_extension".getBytes(), "seed".getBytes(), 32));
        // The key is the block's first 32 bytes and the IV its last 16.
        byte[] key = Crypto.firstThirtyTwoBytes(keys);
        byte[] iv = Crypto.tailSixteenBytes(keys);
        byte[] encrypted = Crypto.aesEncrypt("secret data", key, iv);
        assertEquals("secret data", new String(Crypto.aesDecrypt(encrypted, key, iv)));
        // A wrong key gives null, not an exception.
        assertNull(Crypto.aesDecrypt(encrypted, Crypto.sha256(key), iv));
    }

    @Test
    public void rsaEncryptsForTheCertificatesKey() throws Exception {
        // The constructor opens stubs/server.p12 by a relative path, so these tests must run from
        // the project root.
        HandshakeServer server = new HandshakeServer();
        byte[] encrypted = RsaUtil.encrypt("pre-master".getBytes(), RsaUtil.parsePublicKey(server.certificate));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.privateKey);
        assertEquals("pre-master", new String(rsa.doFinal(encrypted)));
        // Bytes that are not a certificate give null.
        assertNull(RsaUtil.parsePublicKey("no certificate".getBytes()));
    }

    @Test
    public void byteRules() throws Exception {
        // Parsing accepts either case and drops a trailing odd digit, so "7F0a1" gives 0x7f 0x0a
        // and prints back as "7f0a".
        assertEquals("7f0a", Crypto.toHex(Crypto.hexToBytes("7F0a1")));
        assertNull(Crypto.hexToBytes(""));
        // The bytes come out in big-endian order.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Crypto.intToBytes(0x01020304));
    }

    @Test
    public void oddKeyHalvesShareTheMiddleByte() throws Exception {
        // A 5-byte secret splits into {1,2,3} and {3,4,5}, and both halves hold the middle byte.
        // Salt and info are joined into "saltinfo", and the HmacMD5 and HmacSHA256 expansions to
        // 32 bytes are XORed together.
        byte[] saltInfo = "saltinfo".getBytes();
        byte[] expected = Crypto.xor(Crypto.hmacExpand(new byte[]{1, 2, 3}, saltInfo, 32, "HmacMD5"),
                Crypto.hmacExpand(new byte[]{3, 4, 5}, saltInfo, 32, "HmacSHA256"));
        assertArrayEquals(expected, Crypto.deriveKey(new byte[]{1, 2, 3, 4, 5}, "salt".getBytes(), "info".getBytes(), 32));
    }
}
