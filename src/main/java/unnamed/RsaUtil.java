package unnamed;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Utility class for manipulating RSA keys and data.
 */
public class RsaUtil {
	/**
	 * Encrypts the passed data using RSA/ECB/PKCS1Padding with the given key.
	 * @param data data to encrypt.
	 * @param key RSA public key.
	 * @return Encrypted data.
	 */
	public static byte[] encrypt(byte[] data, Key key) throws Exception {
		// PKCS#1 padding caps the input at the key size in bytes minus 11, e.g. 245 bytes for a
		// 2048-bit key.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	/**
	 * Gets the public key from a passed x509 der encoded certificate.
	 * This wrapper correctly returns the RSA public key.
	 * 
	 * @param certificateBytes
	 *            The binary contents of the certificate.
	 * @return The public key of the certificate or null
	 */
	public static PublicKey parsePublicKey(byte[] certificateBytes)
			throws Exception {
		try {
			final CertificateFactory factory = CertificateFactory
					.getInstance("X.509");
			final Certificate cert = factory
					.generateCertificate(new ByteArrayInputStream(
							certificateBytes));

			final PublicKey key = cert.getPublicKey();
			final byte[] keyEncodedByte = key.getEncoded();
			final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
					keyEncodedByte);

			// Rebuilding through the RSA key factory throws for a non-RSA certificate key, and
			// that exception is not caught below.
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(keySpec);

		} catch (CertificateException e) {
			// Only a certificate parsing failure yields null; every other failure propagates.
			e.printStackTrace();
			return null;
		}
	}
}
