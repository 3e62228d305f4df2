/*
 * Exercises the soft token's operations one at a time: digest, HMAC, symmetric and RSA or EC key
 * generation, signing, and symmetric, PBE and RSA encryption. Each operation is driven by a params
 * object from a static getInstance factory, which the token reads for algorithm, key and any extra
 * parameter such as an IV or a salt. Several tests change a params object in place with setParam
 * or setAlgorithm. One test checks that asking the factory again with another key leaves an
 * earlier object's key unchanged.
 */
package cn.com.belnovio.pki.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.belnovio.pki.crypto.param.CBCParam;
import cn.com.belnovio.pki.crypto.param.PBEParam;
import cn.com.belnovio.pki.crypto.params.CipherParams;
import cn.com.belnovio.pki.crypto.params.DigestParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyParams;
import cn.com.belnovio.pki.crypto.params.MACParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;

import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

public class BCSoftCryptoTokenTest {

	/**
	 * 19 bytes, not a whole number of cipher blocks, so the symmetric round trips only pass if
	 * padding is added and removed.
	 */
	private static final byte[] TEXT = "The quick brown fox".getBytes();

	private static CryptoToken token;

	@BeforeClass
	public static void loadToken() throws Exception {
		token = CryptoTokenManager.getCryptoToken(CryptoToken.BC_SOFT_CRYPT);
	}

	@Test
	public void digest() throws Exception {
		// The expected value is the standard SHA-256 digest of the three bytes abc.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				new String(Hex.encode(token.digest("abc".getBytes(), DigestParams.getInstance(DigestParams.DIGEST_SHA256)))));
	}

	@Test
	public void macAndItsCheck() throws Exception {
		SecretKey key = token.generatorKey(GeneratorKeyParams.getInstance(GeneratorKeyParams.AES_KEY, 128));
		// Each HMAC is checked both ways: the fresh tag verifies, and once the low bit of its
		// first byte is flipped it must not.
		for (String name : new String[] { MACParams.HMAC_SHA1, MACParams.HMAC_SHA256, MACParams.HMAC_SHA512 }) {
			MACParams params = MACParams.getInstance(name, key);
			byte[] mac = token.mac(TEXT, params);
			assertTrue(name, token.verifyMac(TEXT, mac, params));
			mac[0] ^= 1;
			assertFalse(name, token.verifyMac(TEXT, mac, params));
		}
	}

	@Test
	public void symmetricKey() throws Exception {
		SecretKey key = token.generatorKey(GeneratorKeyParams.getInstance(GeneratorKeyParams.DESEDE_KEY, 168));
		// A triple-DES key asked for at 168 bits still encodes as 24 bytes, three 8-byte DES keys
		// whose parity bits make up the difference.
		assertEquals(24, key.getEncoded().length);
	}

	@Test
	public void keyPairs() throws Exception {
		KeyPair rsa = token.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 1024));
		// A key asked for at 1024 bits has a modulus of exactly 1024 bits.
		assertEquals(1024, ((RSAPublicKey) rsa.getPublic()).getModulus().bitLength());
		KeyPair ec = token.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.ECDSA_KEY, 256));
		assertTrue(ec.getPublic() instanceof ECPublicKey);
	}

	@Test
	public void signAndVerify() throws Exception {
		KeyPair rsa = token.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 1024));
		byte[] signature = token.sign(SignParams.getInstance(SignParams.SIGN_SHA1_RSA, rsa.getPrivate()), TEXT);
		VerifySignParams verify = VerifySignParams.getInstance(VerifySignParams.SIGN_SHA1_RSA, rsa.getPublic());
		assertTrue(token.verifySign(verify, TEXT, signature));
		// A changed message fails verification; so does a flipped bit in the last byte of the
		// signature.
		assertFalse(token.verifySign(verify, "The quick brown cat".getBytes(), signature));
		signature[signature.length - 1] ^= 1;
		assertFalse(token.verifySign(verify, TEXT, signature));
	}

	/**
	 * Params made with a key keep it when the same algorithm is asked for again with another key.
	 */
	@Test
	public void paramsKeepTheirOwnKey() throws Exception {
		KeyPair rsa = token.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 1024));
		KeyPair other = token.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 1024));
		SignParams sign = SignParams.getInstance(SignParams.SIGN_SHA1_RSA, rsa.getPrivate());
		// The result is not kept. This second request for the same algorithm with another key must
		// leave the key inside sign alone, as the verification below shows.
		SignParams.getInstance(SignParams.SIGN_SHA1_RSA, other.getPrivate());
		byte[] signature = token.sign(sign, TEXT);
		VerifySignParams verify = VerifySignParams.getInstance(VerifySignParams.SIGN_SHA1_RSA, rsa.getPublic());
		assertTrue(token.verifySign(verify, TEXT, signature));
		// Likewise a second verify request with the other public key must not change verify, which
		// still accepts the signature.
		VerifySignParams.getInstance(VerifySignParams.SIGN_SHA1_RSA, other.getPublic());
		assertTrue(token.verifySign(verify, TEXT, signature));

		SecretKey key = token.generatorKey(GeneratorKeyParams.getInstance(GeneratorKeyParams.AES_KEY, 128));
		SecretKey otherKey = token.generatorKey(GeneratorKeyParams.getInstance(GeneratorKeyParams.AES_KEY, 128));
		MACParams mac = MACParams.getInstance(MACParams.HMAC_SHA256, key);
		CipherParams cipher = CipherParams.getInstance(CipherParams.CIPHER_AES, key);
		byte[] expected = token.mac(TEXT, mac);
		byte[] secret = token.encrypt(cipher, TEXT);
		// Asking for both algorithms again with otherKey must not alter mac or cipher, so the tag
		// repeats and the ciphertext still decrypts.
		MACParams.getInstance(MACParams.HMAC_SHA256, otherKey);
		CipherParams.getInstance(CipherParams.CIPHER_AES, otherKey);
		assertArrayEquals(expected, token.mac(TEXT, mac));
		assertArrayEquals(TEXT, token.decrypt(cipher, secret));
	}

	@Test
	public void plainCipher() throws Exception {
		SecretKey key = token.generatorKey(GeneratorKeyParams.getInstance(GeneratorKeyParams.AES_KEY, 128));
		CipherParams params = CipherParams.getInstance(CipherParams.CIPHER_AES, key);
		byte[] secret = token.encrypt(params, TEXT);
		// The string comparison only shows that the ciphertext differs from the plaintext.
		assertFalse(new String(secret).equals(new String(TEXT)));
		assertArrayEquals(TEXT, token.decrypt(params, secret));
	}

	@Test
	public void cbcCipherWithIv() throws Exception {
		SecretKey key = token.generatorKey(GeneratorKeyParams.getInstance(GeneratorKeyParams.DESEDE_KEY, 168));
		CipherParams params = CipherParams.getInstance(CipherParams.CIPHER_DESEDE_CBC, key);
		// An 8-byte IV fits the DES block size; the same params object, IV included, is used to
		// decrypt.
		params.setParam(new CBCParam(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
		byte[] secret = token.encrypt(params, TEXT);
		assertArrayEquals(TEXT, token.decrypt(params, secret));
		// With a different IV, CBC decryption changes only the first block, so the padding in the
		// last of the three blocks stays valid and decrypt returns bytes that are not the text.
		params.setParam(new CBCParam(new byte[8]));
		assertFalse(new String(TEXT).equals(new String(token.decrypt(params, secret))));
	}

	@Test(expected = PKICryptoException.class)
	public void cbcCipherWithoutIvFails() throws Exception {
		SecretKey key = token.generatorKey(GeneratorKeyParams.getInstance(GeneratorKeyParams.DESEDE_KEY, 168));
		CipherParams params = CipherParams.getInstance(CipherParams.CIPHER_DESEDE_CBC, key);
		// Clearing the parameter here, rather than relying on a fresh object, makes sure CBC has
		// no IV, and the encrypt call must then throw PKICryptoException.
		params.setParam(null);
		token.encrypt(params, TEXT);
	}

	/**
	 * The registry holds no PBE name, so a registered instance is renamed for the call.
	 */
	@Test
	public void pbeCipherWithSaltAndCount() throws Exception {
		String pbe = "PBEWithSHAAnd3-KeyTripleDES-CBC";
		SecretKey key = SecretKeyFactory.getInstance(pbe, CryptoToken.SOFT_PROVDER)
				.generateSecret(new PBEKeySpec("password".toCharArray()));
		CipherParams params = CipherParams.getInstance(CipherParams.CIPHER_DES, key);
		params.setAlgorithm(pbe);
		try {
			// An 8-byte salt and an iteration count of 1000 form the PBE parameter, used unchanged
			// in both directions.
			params.setParam(new PBEParam(new byte[] { 9, 8, 7, 6, 5, 4, 3, 2 }, 1000));
			byte[] secret = token.encrypt(params, TEXT);
			assertArrayEquals(TEXT, token.decrypt(params, secret));
		} finally {
			// The finally block restores the name and clears the salt, so the object is left as
			// plain CIPHER_DES whether or not the round trip passed.
			params.setAlgorithm(CipherParams.CIPHER_DES);
			params.setParam(null);
		}
	}

	@Test
	public void rsaCipher() throws Exception {
		KeyPair rsa = token.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 1024));
		// RSA encryption takes the public key and decryption the private one, each in its own
		// params object.
		byte[] secret = token.encrypt(CipherParams.getInstance(CipherParams.CIPHER_RSA_PKCS, rsa.getPublic()), TEXT);
		assertArrayEquals(TEXT, token.decrypt(CipherParams.getInstance(CipherParams.CIPHER_RSA_PKCS, rsa.getPrivate()), secret));
	}
}
