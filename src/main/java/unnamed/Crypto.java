package unnamed;

import java.io.ByteArrayOutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides assorted cryptographic helper functions.
 */
public class Crypto {
    /**
     * Generates the SHA256 of a supplied array of bytes.
     * @param data
     * @return the digest, or null if SHA-256 is unavailable
     */
    public static byte[] sha256(byte[] data) {
        byte[] sha256 = null;
        try {
            sha256 = MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sha256;
    }

    /**
     * Splits the input key into two halves, expands the first with HmacMD5 and
     * the second with HmacSHA256 over salt+info, and XORs both expansions.
     */
    public static byte[] deriveKey(byte[] inputKey, byte[] salt, byte[] info,
                                   int goalBytes) throws Exception {
        // An empty input key gives empty halves, which SecretKeySpec rejects with
        // IllegalArgumentException.
        final int keyLen = inputKey.length;

        final boolean even = (keyLen % 2 == 0);
        // Odd lengths round up so the halves share the middle byte: length 5 gives half 3, left
        // bytes 0–2 and right bytes 2–4; length 4 gives 0–1 and 2–3.
        final int half = (keyLen / 2) + (even ? 0
                : 1);

        final byte[] left = new byte[half];
        final byte[] right = new byte[half];

        System.arraycopy(inputKey, 0, left, 0, half);
        if (even) System.arraycopy(inputKey, half, right, 0, half);
        else System.arraycopy(inputKey, half - 1, right, 0, half);

        final byte[] saltInfo = new byte[salt.length + info.length];
        System.arraycopy(salt, 0, saltInfo, 0, salt.length);
        System.arraycopy(info, 0, saltInfo, salt.length, info.length);

        // Both expansions are exactly goalBytes long, so xor never returns null here.
        return xor(hmacExpand(left, saltInfo, goalBytes, "HmacMD5"),
                hmacExpand(right, saltInfo, goalBytes, "HmacSHA256"));
    }

    /**
     * Repeatedly chains HMACs over the info until at least goalBytes have been
     * produced, then truncates to goalBytes.
     */
    protected static byte[] hmacExpand(byte[] key, byte[] info, int goalBytes,
                                       String algorithm) throws Exception {
        // The chain starts from info itself; each round MACs the previous link, and the output
        // block is the MAC of that new link followed by info.
        final List<byte[]> T = new ArrayList<byte[]>();
        T.add(info);

        final ByteArrayOutputStream temp = new ByteArrayOutputStream();
        // Each round adds one full MAC, 16 bytes for HmacMD5 and 32 for HmacSHA256; goalBytes 40
        // with HmacMD5 takes three rounds, 48 bytes, cut to 40.
        while (temp.size() < goalBytes) {
            final byte[] t1 = T.get(T.size() - 1);
            final byte[] t2 = HmacHelper.hmac(t1, key, algorithm);
            T.add(t2);

            final byte[] mash = concatAll(t2, info);
            temp.write(HmacHelper.hmac(mash, key, algorithm));
        }
        temp.flush();

        final byte[] expanded = temp.toByteArray();
        // goalBytes 0 skips the loop and yields an empty array; a negative value throws
        // NegativeArraySizeException.
        final byte[] result = new byte[goalBytes];
        System.arraycopy(expanded, 0, result, 0, result.length);
        return result;
    }

    /**
     * Returns the result of the xor operation on a and b. Must be the same
     * length otherwise it returns null.
     * @param a
     * @param b
     * @return
     */
    protected static byte[] xor(byte[] a, byte[] b) throws Exception {
        // A length mismatch gives null rather than an exception, so callers must check.
        if (a.length != b.length)
            return null;

        final byte[] product = new byte[a.length];
        for (int i = 0; i < product.length; i++)
            product[i] = (byte) (a[i] ^ b[i]);

        return product;
    }

    /**
     * Produces the md5 digest of the supplied data array.
     * @param data
     * @return
     */
    protected static byte[] md5(byte[] data) {

        MessageDigest digester = null;
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digester.update(data);
        return digester.digest();
    }

    /**
     * Concatenates the two parameters into a result and returns
     * the combined arrays.
     * @param a
     * @param b
     * @return
     */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);

        return result;
    }

    /**
     * First gets the sha256 of both a and b, then truncates both to 16 bytes each,
     * then creates md5 sums of both and concatenates them.
     * @param a
     * @param b
     * @return Returns a 32-byte array containing both a and b mixed.
     */
    public static byte[] mixHashes(byte[] a, byte[] b){
        final byte[] aSha256 = sha256(a);
        final byte[] bSha256 = sha256(b);

        // Truncate to 16 bytes
        final byte[] truncate_a = Arrays.copyOfRange(aSha256, 0, 16);
        final byte[] truncate_b = Arrays.copyOfRange(bSha256, 0, 16);

        // Each MD5 digest is 16 bytes, so the result is always 32 bytes.
        final byte[] md5a = md5(truncate_a);
        final byte[] md5b = md5(truncate_b);
        return concat(md5a, md5b);
    }

    /**
     * Simply reads the supplied array and concats the non-null byte arrays
     * together into one byte array.
     * @param arrays
     * @return the combined array, or null if no arrays were supplied
     */
    protected static byte[] concatAll(byte[]... arrays) throws Exception {
        // Null elements are skipped, so all-null arguments give an empty array, while no arguments
        // give null.
        if (arrays.length == 0)
            return null;

        final ByteArrayOutputStream temp = new ByteArrayOutputStream();
        for (byte[] b : arrays)
            if (b != null) temp.write(b);

        try {
            temp.flush();
        } catch (Exception e) {}
        final byte[] result = temp.toByteArray();
        try {
            temp.close();
        } catch (Exception e) {}

        return result;
    }

    public static byte[] hashChain(byte[] realHash) throws Exception {
        // Each link hashes the previous digest followed by the input; three 16-byte digests give
        // 48 bytes, which firstThirtyTwoBytes and tailSixteenBytes split 32/16.
        final byte[] hash1 = Crypto.md5(realHash);
        final byte[] hash2 = Crypto.md5(Crypto.concat(hash1, realHash));
        final byte[] hash3 = Crypto.md5(Crypto.concat(hash2, realHash));

        return concat(concat(hash1, hash2), hash3);
    }

    /**
     * Converts the supplied int (4 bytes) into a byte array.
     * @param i
     * @return
     */
    public static byte[] intToBytes(int i) {
        final byte[] result = new byte[4];

        // Big-endian order: 0x01020304 becomes {1, 2, 3, 4} and -1 becomes four 0xFF bytes.
        result[0] = (byte) ((i >> 24) & 0xFF);
        result[1] = (byte) ((i >> 16) & 0xFF);
        result[2] = (byte) ((i >> 8) & 0xFF);
        result[3] = (byte) (i & 0xFF);
        return result;
    }

    /**
     * Produces a Hmac SHA256 from the byte arrays message and the byte array key.
     * @param message
     * @param key
     * @return
     */
    public static byte[] hmacSha256(byte[] message, byte[] key) {
        // An empty key throws IllegalArgumentException here, outside the try, so it is not turned
        // into null.
        final SecretKey secretKey = new SecretKeySpec(key, "HmacSHA256");
        try {
            final Mac mac = Mac.getInstance(secretKey.getAlgorithm());
            mac.init(secretKey);
            return mac.doFinal(message);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decrypts the supplied message byte array using the AES/CBC/PKCS5Padding
     * algorithm with the key and 16-byte IV.
     * @param message
     * @param key
     * @param iv
     * @return
     */
    public static byte[] aesDecrypt(byte[] message, byte[] key, byte[] iv) {
        final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV must be 16 bytes and the key 16, 24 or 32 bytes; other lengths end in null
            // below.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
            // Any failure, including bad padding from a wrong key or corrupt data, comes back as
            // null rather than an exception.
            return cipher.doFinal(message);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encrypts the string using AES/CBC/PKCS5Padding. The key and IV must
     * be supplied.
     * @param message
     * @param key
     * @param iv
     * @return
     */
    public static byte[] aesEncrypt(String message, byte[] key, byte[] iv)
            throws Exception {
        final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
        // getBytes uses the platform default charset, so the decrypting side must decode with the
        // same one.
        return cipher.doFinal(message.getBytes());
    }

    /**
     * Converts the data into a hexadecimal string.
     * @param data
     * @return
     */
    public static String toHex(byte[] data) {
        String h = "";
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF maps negative bytes to 0–255; single digits get a leading zero, so
            // 0x0A becomes "0a" and each byte gives two lowercase characters.
            final String bytes = Integer.toHexString(data[i] & 0xFF);
            h += (bytes.length() == 1 ? "0" + bytes : bytes);
        }
        return h;
    }

    public static byte[] randomBytes(int length) throws Exception {
        byte[] nums = new byte[length];
        new SecureRandom().nextBytes(nums);

        return nums;
    }

    public static final byte[] currentTimeBytes() {
        final Date currentTime = Calendar.getInstance().getTime();
        final byte[] localizedTimes = new byte[4];

        // Hours 0–23 and minutes 0–59 each fit one byte, so bytes 0 and 2 are always zero; 14:05
        // local time gives {0, 14, 0, 5}.
        int temp = currentTime.getHours();
        localizedTimes[0] = (byte) ((temp & 0xff00) >> 8);
        localizedTimes[1] = (byte) (temp & 0xff);

        temp = currentTime.getMinutes();
        localizedTimes[2] = (byte) ((temp & 0xff00) >> 8);
        localizedTimes[3] = (byte) (temp & 0xff);

        return localizedTimes;
    }

    /**
     * Returns the hardware address of the first "wlan0" interface that has one,
     * or null.
     */
    public static byte[] macAddress() {
        try {
            final List<NetworkInterface> interfaces =
                    Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                // The name match ignores case, and a matching interface without a hardware address
                // is passed over.
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    final byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes != null) return macBytes;
                }
            }
            return null;
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses hex strings into byte arrays.
     * @param hex
     * @return the bytes, or null for an empty string
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() < 1) {
            return null;
        }

        // Uppercasing lets lowercase digits match the uppercase HEX table.
        String hexString = hex.toUpperCase();
        // An odd trailing character is ignored: "7f1" gives the single byte 0x7F.
        final int length = hexString.length() / 2;
        final char[] hexChars = hexString.toCharArray();
        final byte[] d = new byte[length];

        for (int i = 0; i < length; i++) {
            final int pos = i * 2;
            final int high = HEX
                    .indexOf(hexChars[pos]);
            final int low = HEX
                    .indexOf(hexChars[pos + 1]);

            d[i] = (byte) ((high << 4) | low);
        }
        return d;
    }

    private static final String HEX = "0123456789ABCDEF";


    public static byte[] firstThirtyTwoBytes(byte[] data) throws Exception {
        final byte[] result = new byte[32];
        // The source must hold at least 32 bytes; extra bytes are ignored.
        System.arraycopy(data, 0, result, 0, result.length);
        return result;
    }

    public static byte[] tailSixteenBytes(byte[] data) throws Exception {
        final byte[] result = new byte[16];
        // The source must hold at least 48 bytes, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(data, 32, result, 0, result.length);
        return result;
    }

}
