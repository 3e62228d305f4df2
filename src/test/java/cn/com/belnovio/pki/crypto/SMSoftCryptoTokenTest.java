/*
 * Tests the SM soft token: SM3 digest values, SM2 key generation, signing and encryption, and RSA,
 * HMAC and triple DES run through the same token. One SM2 key pair is generated in class setup and
 * shared by the tests. One test removes the SM provider to show that HMAC depends on it, then puts
 * it back in a finally block so later tests still find it.
 */
package cn.com.belnovio.pki.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.belnovio.pki.crypto.param.CBCParam;
import cn.com.belnovio.pki.crypto.params.CipherParams;
import cn.com.belnovio.pki.crypto.params.DigestParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyParams;
import cn.com.belnovio.pki.crypto.params.MACParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;

import java.security.KeyPair;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.SecretKey;

import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

public class SMSoftCryptoTokenTest {

	private static final byte[] TEXT = "SM2 and SM3 text".getBytes();

	private static CryptoToken token;

	private static KeyPair sm2;

	@BeforeClass
	public static void loadToken() throws Exception {
		token = CryptoTokenManager.getCryptoToken(CryptoToken.SM_SOFT_CRYPT);
		// Generated once; the curve, sign and encrypt tests all use this pair.
		sm2 = token.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.SM2_KEY, 256));
	}

	@Test
	public void sm3DigestGivesTheStandardValues() throws Exception {
		// Two fixed inputs, the three bytes abc and a 64-byte block, each compared with a fixed
		// hex digest.
		DigestParams sm3 = DigestParams.getInstance(DigestParams.DIGEST_SM3);
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				new String(Hex.encode(token.digest("abc".getBytes(), sm3))));
		byte[] block = new byte[64];
		// i % 4 cycles through a, b, c, d, so the block is abcd sixteen times.
		for (int i = 0; i < block.length; i++)
			block[i] = (byte) "abcd".charAt(i % 4);
		assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732",
				new String(Hex.encode(token.digest(block, sm3))));
	}

	@Test
	public void sm2KeyPairIsOnTheSm2Curve() {
		// The order N of the public key's domain parameters must equal this fixed value, which
		// ties the key to one curve.
		assertEquals(new java.math.BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16),
				((ECPublicKey) sm2.getPublic()).getParameters().getN());
	}

	@Test
	public void sm3WithSm2SignAndVerify() throws Exception {
		byte[] signature = token.sign(SignParams.getInstance(SignParams.SIGN_SM3_SM2, sm2.getPrivate()), TEXT);
		VerifySignParams verify = VerifySignParams.getInstance(VerifySignParams.SIGN_SM3_SM2, sm2.getPublic());
		assertTrue(token.verifySign(verify, TEXT, signature));
		// One changed letter in the message must make verification fail.
		assertFalse(token.verifySign(verify, "SM2 and SM3 test".getBytes(), signature));
	}

	@Test
	public void rsaSignatureVerifiesOnProviderSm() throws Exception {
		KeyPair rsa = token.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 1024));
		// RSA with SHA-256 also runs through this token, not only the SM algorithms.
		byte[] signature = token.sign(SignParams.getInstance(SignParams.SIGN_SHA256_RSA, rsa.getPrivate()), TEXT);
		VerifySignParams verify = VerifySignParams.getInstance(VerifySignParams.SIGN_SHA256_RSA, rsa.getPublic());
		assertTrue(token.verifySign(verify, TEXT, signature));
		assertFalse(token.verifySign(verify, "SM2 and SM3 test".getBytes(), signature));
	}

	@Test
	public void sm2EncryptAndDecrypt() throws Exception {
		byte[] secret = token.encrypt(CipherParams.getInstance(CipherParams.CIPHER_SM2, sm2.getPublic()), TEXT);
		// The ciphertext is a fixed 97 bytes longer than the message: 65 + 32 + 16 = 113 for this
		// 16-byte text.
		assertEquals(65 + 32 + TEXT.length, secret.length);
		assertArrayEquals(TEXT, token.decrypt(CipherParams.getInstance(CipherParams.CIPHER_SM2_PKCS, sm2.getPrivate()), secret));
	}

	@Test(expected = PKICryptoException.class)
	public void sm2DecryptWithAnotherKeyFails() throws Exception {
		KeyPair other = token.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.SM2_KEY, 256));
		byte[] secret = token.encrypt(CipherParams.getInstance(CipherParams.CIPHER_SM2, sm2.getPublic()), TEXT);
		// Decrypting with a different SM2 private key throws instead of returning wrong bytes.
		token.decrypt(CipherParams.getInstance(CipherParams.CIPHER_SM2, other.getPrivate()), secret);
	}

	@Test
	public void hmacOnProviderSm() throws Exception {
		SecretKey key = token.generatorKey(GeneratorKeyParams.getInstance(GeneratorKeyParams.AES_KEY, 128));
		MACParams params = MACParams.getInstance(MACParams.HMAC_SHA256, key);
		byte[] mac = token.mac(TEXT, params);
		assertEquals(32, mac.length);
		assertTrue(token.verifyMac(TEXT, mac, params));
		// A tag cut to 31 bytes must fail the check, not only a tag with a changed byte.
		assertFalse(token.verifyMac(TEXT, Arrays.copyOf(mac, 31), params));
	}

	@Test(expected = PKICryptoException.class)
	public void hmacWithoutProviderSmThrows() throws Exception {
		MACParams params = MACParams.getInstance(MACParams.HMAC_SHA256,
				token.generatorKey(GeneratorKeyParams.getInstance(GeneratorKeyParams.AES_KEY, 128)));
		Provider sm = Security.getProvider(CryptoToken.SM_PROVDER);
		// With the SM provider removed the HMAC call throws. Security is JVM-wide, so the finally
		// block adds the provider back for later tests.
		Security.removeProvider(CryptoToken.SM_PROVDER);
		try {
			token.mac(TEXT, params);
		} finally {
			Security.addProvider(sm);
		}
	}

	@Test
	public void desedeCbcOnProviderSm() throws Exception {
		SecretKey key = token.generatorKey(GeneratorKeyParams.getInstance(GeneratorKeyParams.DESEDE_KEY, 168));
		CipherParams params = CipherParams.getInstance(CipherParams.CIPHER_DESEDE_CBC, key);
		// An 8-byte IV for triple-DES CBC; one params object serves both directions.
		params.setParam(new CBCParam(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 }));
		assertArrayEquals(TEXT, token.decrypt(params, token.encrypt(params, TEXT)));
	}
}
