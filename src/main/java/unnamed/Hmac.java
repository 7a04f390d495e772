package unnamed;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class Hmac {
    /**
     * Produces an HMAC of the data using the supplied key and algorithm.
     * @param data the data to hash
     * @param key the key to use when hashing
     * @param algorithm the MAC algorithm to use, e.g. HmacMD5 or HmacSHA256
     * @return the MAC of the data
     */
    protected static byte[] hmac(byte[] data, byte[] key, String algorithm)
            throws Exception {

        final SecretKey secretKey = new SecretKeySpec(key, algorithm);
        // The Mac is looked up by the key's own algorithm name, so key and Mac always agree; an
        // unknown name throws here.
        final Mac mac = Mac.getInstance(secretKey.getAlgorithm());
        mac.init(secretKey);
        return mac.doFinal(data);
    }

}
