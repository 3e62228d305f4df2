/*
 * Checks that KeyUtils rebuilds RSA and ECDSA keys from their standard Java encodings without
 * changing them, and that a key type of the wrong kind or the wrong algorithm raises
 * ConvertKeyException. Both key pairs are made once and shared by the tests.
 */
package cn.com.belnovio.pki.util;

import static org.junit.Assert.assertArrayEquals;

import cn.com.belnovio.pki.ConvertKeyException;
import cn.com.belnovio.pki.KeyType;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.CryptoTokenManager;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;

import java.security.KeyPair;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyUtilsTest {

	private static KeyPair rsa, ec;

	@BeforeClass
	public static void makeKeys() throws Exception {
		CryptoToken token = CryptoTokenManager.getCryptoToken(CryptoToken.BC_SOFT_CRYPT);
		rsa = token.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 1024));
		// A 256-bit ECDSA pair, so conversion is tested on elliptic-curve keys as well as RSA.
		ec = token.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.ECDSA_KEY, 256));
	}

	@Test
	public void convertsRsaAndEcdsaKeys() throws Exception {
		// Each key is rebuilt from its getEncoded bytes and encoded again; equal bytes show the
		// conversion keeps the key unchanged, PKCS#8 for private keys and SubjectPublicKeyInfo for
		// public ones.
		assertArrayEquals(rsa.getPrivate().getEncoded(),
				KeyUtils.convertPrivateKey(KeyType.RSA_PRIVATE_KEY, rsa.getPrivate().getEncoded()).getEncoded());
		assertArrayEquals(rsa.getPublic().getEncoded(),
				KeyUtils.convertPublicKey(KeyType.RSA_PUBLIC_KEY, rsa.getPublic().getEncoded()).getEncoded());
		assertArrayEquals(ec.getPrivate().getEncoded(),
				KeyUtils.convertPrivateKey(KeyType.ECDSA_PRIVATE_KEY, ec.getPrivate().getEncoded()).getEncoded());
		assertArrayEquals(ec.getPublic().getEncoded(),
				KeyUtils.convertPublicKey(KeyType.ECDSA_PUBLIC_KEY, ec.getPublic().getEncoded()).getEncoded());
	}

	@Test(expected = ConvertKeyException.class)
	public void publicKeyTypeForAPrivateKeyFails() throws Exception {
		// The bytes are a valid private key, but a public key type must still be refused.
		KeyUtils.convertPrivateKey(KeyType.RSA_PUBLIC_KEY, rsa.getPrivate().getEncoded());
	}

	@Test(expected = ConvertKeyException.class)
	public void privateKeyTypeForAPublicKeyFails() throws Exception {
		// The reverse case: a private key type given with public key bytes.
		KeyUtils.convertPublicKey(KeyType.ECDSA_PRIVATE_KEY, ec.getPublic().getEncoded());
	}

	@Test(expected = ConvertKeyException.class)
	public void rsaBytesAsAnEcdsaKeyFail() throws Exception {
		// The kind matches, a public key for a public type, but the algorithm does not, and this
		// must fail too.
		KeyUtils.convertPublicKey(KeyType.ECDSA_PUBLIC_KEY, rsa.getPublic().getEncoded());
	}
}
