/*
 * Runs the PKCS#11 token through key pair generation, signing, digest, AES and HMAC on a device
 * reached through a shared library. Class setup must come first. It writes a settings file and a
 * library link under a temporary home and sets startup.home before asking the manager for the
 * token, which is built from those settings. A last test checks that a provider given a library
 * path that does not exist fails when constructed.
 */
package cn.com.belnovio.pki.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.belnovio.pki.crypto.params.CipherParams;
import cn.com.belnovio.pki.crypto.params.DigestParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyParams;
import cn.com.belnovio.pki.crypto.params.MACParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against SoftHSM2, standing in for the PKCS#11 device, with an initialised token; its own
 * JVM reads settings that point at it.
 */
public class HardCryptoTokenTest {

	private static final byte[] TEXT = "hard token text".getBytes();

	private static CryptoToken token;

	@BeforeClass
	public static void pointSettingsAtSoftHsm() throws Exception {
		Path home = Files.createTempDirectory("pki-home");
		Files.createDirectories(home.resolve("conf/pki"));
		// P11File names lib/libsofthsm2.so, which matches the link created below inside the same
		// home.
		Files.write(home.resolve("conf/pki/pkiconfig.properties"),
				"P11DeviceUsed=SoftHSM2\nP11File=lib/libsofthsm2.so\n".getBytes());
		Files.createDirectories(home.resolve("lib"));
		Files.createSymbolicLink(home.resolve("lib/libsofthsm2.so"), Paths.get("/usr/lib/softhsm/libsofthsm2.so"));
		// The property must be set before getCryptoToken, or the token is looked up without these
		// settings.
		System.setProperty("startup.home", home.toString());
		token = CryptoTokenManager.getCryptoToken(CryptoToken.P11_HARD_CRYPT);
	}

	@Test
	public void rsaKeyPairSignAndVerifyOnDevice() throws Exception {
		KeyPair rsa = token.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 2048));
		// A private key class from the JDK's sun.security.pkcs11 package shows the key came from
		// the device rather than from a software provider.
		assertTrue(rsa.getPrivate().getClass().getName().startsWith("sun.security.pkcs11."));
		byte[] signature = token.sign(SignParams.getInstance(SignParams.SIGN_SHA1_RSA, rsa.getPrivate()), TEXT);
		VerifySignParams verify = VerifySignParams.getInstance(VerifySignParams.SIGN_SHA1_RSA, rsa.getPublic());
		assertTrue(token.verifySign(verify, TEXT, signature));
		// One changed letter in the message must make verification fail.
		assertFalse(token.verifySign(verify, "hard token test".getBytes(), signature));
	}

	@Test
	public void sha256Digest() throws Exception {
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				new String(Hex.encode(token.digest("abc".getBytes(), DigestParams.getInstance(DigestParams.DIGEST_SHA256)))));
	}

	@Test
	public void aesKeyEncryptAndDecrypt() throws Exception {
		SecretKey key = token.generatorKey(GeneratorKeyParams.getInstance(GeneratorKeyParams.AES_KEY, 128));
		CipherParams params = CipherParams.getInstance(CipherParams.CIPHER_AES, key);
		byte[] secret = token.encrypt(params, TEXT);
		// The 15-byte text pads to one 16-byte AES block, hence a 16-byte ciphertext.
		assertEquals(16, secret.length);
		assertArrayEquals(TEXT, token.decrypt(params, secret));
	}

	@Test
	public void hmacWithTheCallersKey() throws Exception {
		// The key is built by the caller, not generated on the device, and the JDK's own
		// HmacSHA256 with the same key gives the reference tag.
		SecretKeySpec key = new SecretKeySpec(new byte[32], MACParams.HMAC_SHA256);
		MACParams params = MACParams.getInstance(MACParams.HMAC_SHA256, key);
		byte[] mac = token.mac(TEXT, params);
		Mac jdk = Mac.getInstance("HmacSHA256");
		jdk.init(key);
		assertArrayEquals(jdk.doFinal(TEXT), mac);
		assertTrue(token.verifyMac(TEXT, mac, params));
		mac[0] ^= 1;
		assertFalse(token.verifyMac(TEXT, mac, params));
	}

	@Test(expected = java.io.FileNotFoundException.class)
	public void missingLibraryFails() throws Exception {
		// A library file that does not exist makes the constructor throw FileNotFoundException.
		new cn.com.belnovio.pki.pkcs11.PKCS11Provider(new File("no-such-library.so").getAbsolutePath());
	}
}
