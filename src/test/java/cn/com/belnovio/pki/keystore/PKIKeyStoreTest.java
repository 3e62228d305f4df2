/*
 * Tests PKIKeyStore across every KeyStoreType. It covers generating a self-signed key entry,
 * saving to a file or a stream and loading it back, installing a certificate chain on the matching
 * key, handling trusted roots and aliases, and failing on wrong passwords. Two RSA key pairs made
 * once are shared: keys for the entry owner and caKeys for a CA. Entries are found by their
 * subject DN string as alias, which the chain and rename checks rely on.
 */
package cn.com.belnovio.pki.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.belnovio.pki.TestCerts;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.CryptoTokenManager;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.x509.cert.X509Cert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.crypto.CryptoException;
import org.junit.BeforeClass;
import org.junit.Test;

public class PKIKeyStoreTest {

	private static final char[] PASSWORD = "changeit".toCharArray();

	private static final String SUBJECT = "CN=Key Owner,O=Belnovio,C=CN";

	private static final String CA = "CN=Issuing CA,O=Belnovio,C=CN";

	private static CryptoToken soft;

	/**
	 * keys owns the generated entry and goes into the leaf certificates; caKeys signs the CA and
	 * leaf certificates.
	 */
	private static KeyPair keys, caKeys;

	@BeforeClass
	public static void makeKeys() throws Exception {
		soft = CryptoTokenManager.getCryptoToken(CryptoToken.BC_SOFT_CRYPT);
		GeneratorKeyPairParams rsa = GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 1024);
		keys = soft.generatorKeyPair(rsa);
		caKeys = soft.generatorKeyPair(rsa);
	}

	private static File tempFile() throws Exception {
		File file = File.createTempFile("keystore", ".ks");
		file.deleteOnExit();
		return file;
	}

	/**
	 * A new store of the type with a generated self-signed key entry, saved to a file and loaded.
	 */
	private static PKIKeyStore generatedAndReloaded(KeyStoreType type) throws Exception {
		PKIKeyStore store = new PKIKeyStore(type);
		// generate makes a self-signed certificate for keys under SUBJECT and stores it with the
		// private key under PASSWORD.
		store.generate(keys, SignParams.SIGN_SHA1_RSA, SUBJECT, PASSWORD, soft);
		File file = tempFile();
		store.saveKeyStore(file, PASSWORD);
		PKIKeyStore loaded = new PKIKeyStore(file, PASSWORD, type);
		// The loaded private key encodes the same as the original, and its chain is one
		// self-signed certificate whose subject equals its issuer.
		assertArrayEquals(keys.getPrivate().getEncoded(), loaded.getPrivateKey().getEncoded());
		Certificate[] chain = loaded.extractCertChain();
		assertEquals(1, chain.length);
		assertEquals(keys.getPublic(), chain[0].getPublicKey());
		assertEquals(((X509Certificate) chain[0]).getSubjectX500Principal(), ((X509Certificate) chain[0]).getIssuerX500Principal());
		return loaded;
	}

	@Test
	public void everyTypeGeneratesSavesAndLoads() throws Exception {
		// The helper's assertions run once for each store type the enum declares.
		for (KeyStoreType type : KeyStoreType.values())
			generatedAndReloaded(type);
	}

	@Test
	public void savedToAStream() throws Exception {
		PKIKeyStore store = new PKIKeyStore(KeyStoreType.PKCS12);
		store.generate(keys, SignParams.SIGN_SHA1_RSA, SUBJECT, PASSWORD, soft);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The store is saved to a stream, copied into a file and loaded through the file
		// constructor, showing the stream output is a complete store.
		store.saveKeyStore(out, PASSWORD);
		File file = tempFile();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(out.toByteArray());
		fos.close();
		assertArrayEquals(keys.getPrivate().getEncoded(),
				new PKIKeyStore(file, PASSWORD, KeyStoreType.PKCS12).getPrivateKey().getEncoded());
	}

	@Test
	public void installCertificateChainOnTheMatchingKey() throws Exception {
		PKIKeyStore store = generatedAndReloaded(KeyStoreType.PKCS12);
		X509Cert ca = TestCerts.issue(soft, SignParams.SIGN_SHA1_RSA, CA, CA, caKeys.getPublic(), caKeys.getPrivate());
		// The leaf carries keys' public key, so it matches the entry made by generatedAndReloaded;
		// caKeys signs it as CA.
		X509Cert leaf = TestCerts.issue(soft, SignParams.SIGN_SHA256_RSA, SUBJECT, CA, keys.getPublic(), caKeys.getPrivate());
		store.installCertificate(new X509Cert[] { leaf, ca });
		// The chain replaces the single self-signed certificate under the key's alias, leaf first,
		// and the CA is also kept as a certificate entry named by its subject DN.
		Certificate[] chain = store.getKeyStore().getCertificateChain(SUBJECT);
		assertEquals(2, chain.length);
		assertEquals(leaf.getX509Certificate(), chain[0]);
		assertTrue(store.getKeyStore().isCertificateEntry(ca.getX509Certificate().getSubjectDN().getName()));
	}

	@Test(expected = NoMatchPublicKeyException.class)
	public void installCertificateWithNoMatchingKeyFails() throws Exception {
		PKIKeyStore store = generatedAndReloaded(KeyStoreType.PKCS12);
		X509Cert ca = TestCerts.issue(soft, SignParams.SIGN_SHA1_RSA, CA, CA, caKeys.getPublic(), caKeys.getPrivate());
		// The CA certificate holds caKeys' public key, which no key entry in this store has.
		store.installCertificate(new X509Cert[] { ca });
	}

	@Test
	public void trustedRootListRenameAndDelete() throws Exception {
		PKIKeyStore store = new PKIKeyStore(KeyStoreType.PKCS12);
		X509Cert ca = TestCerts.issue(soft, SignParams.SIGN_SHA1_RSA, CA, CA, caKeys.getPublic(), caKeys.getPrivate());
		store.installTrustedRoot(ca);
		// The installed root is the only trusted certificate listed, returned as an X509Cert whose
		// subject DN string equals CA.
		Vector trusted = store.extractTrustedCertificates();
		assertEquals(1, trusted.size());
		assertEquals(CA, ((X509Cert) trusted.get(0)).getSubjectDN());

		// Renaming moves the entry: the new alias exists, the old one is gone, and the trusted
		// list still holds one certificate.
		store.renameAlias(CA, "root");
		assertTrue(store.getKeyStore().containsAlias("root"));
		assertFalse(store.getKeyStore().containsAlias(CA));
		assertEquals(1, store.extractTrustedCertificates().size());
		store.delete("root");
		assertFalse(store.getKeyStore().containsAlias("root"));

		PKIKeyStore keyStore = generatedAndReloaded(KeyStoreType.PKCS12);
		// A renamed key entry is still recoverable under the new alias with the same password.
		keyStore.renameAlias(SUBJECT, "key");
		assertFalse(keyStore.getKeyStore().containsAlias(SUBJECT));
		assertArrayEquals(keys.getPrivate().getEncoded(), keyStore.getKeyStore().getKey("key", PASSWORD).getEncoded());
	}

	/**
	 * A key that the current password does not recover is reported, and the chain is not passed
	 * over.
	 */
	@Test
	public void installCertificateWithAWrongPasswordThrows() throws Exception {
		PKIKeyStore store = new PKIKeyStore(KeyStoreType.BKS);
		store.generate(keys, SignParams.SIGN_SHA1_RSA, SUBJECT, PASSWORD, soft);
		// The store's password now differs from the one the key was stored under, so installing
		// the chain cannot read the key.
		store.setPassword("wrong".toCharArray());
		X509Cert ca = TestCerts.issue(soft, SignParams.SIGN_SHA1_RSA, CA, CA, caKeys.getPublic(), caKeys.getPrivate());
		X509Cert leaf = TestCerts.issue(soft, SignParams.SIGN_SHA1_RSA, SUBJECT, CA, keys.getPublic(), caKeys.getPrivate());
		try {
			store.installCertificate(new X509Cert[] { leaf, ca });
			fail();
		} catch (KeyStoreException expected) {
			// The failure surfaces as a KeyStoreException whose cause is the
			// UnrecoverableKeyException from reading the key.
			assertTrue(expected.getCause() instanceof UnrecoverableKeyException);
		}
	}

	@Test(expected = CryptoException.class)
	public void wrongPasswordFails() throws Exception {
		PKIKeyStore store = new PKIKeyStore(KeyStoreType.PKCS12);
		store.generate(keys, SignParams.SIGN_SHA1_RSA, SUBJECT, PASSWORD, soft);
		File file = tempFile();
		store.saveKeyStore(file, PASSWORD);
		// Opening the saved file with another password throws CryptoException from the
		// constructor.
		new PKIKeyStore(file, "wrong".toCharArray(), KeyStoreType.PKCS12);
	}
}
