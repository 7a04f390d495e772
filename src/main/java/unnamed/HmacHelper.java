package unnamed;

public final class HmacHelper {

    /**
     * Delegates to {@link Hmac#hmac(byte[], byte[], String)}.
     */
    protected static byte[] hmac(byte[] data,
                               byte[] key, String algorithm) throws Exception {

        // Every exception from key or algorithm setup reaches the caller unchanged.
        return Hmac.hmac(data, key, algorithm);
    }
}
