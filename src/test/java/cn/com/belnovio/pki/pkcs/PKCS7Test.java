/*
 * Builds a three-level RSA chain once, root to sub CA to user, then checks that PKCS7 orders the
 * certificates it is given leaf first and that the bundle reads back the same from both Base64
 * forms, a stream, a split stream and a file. A chain with a missing link, truncated DER and
 * content that is not signed data are each expected to fail.
 */
package cn.com.belnovio.pki.pkcs;

import static org.junit.Assert.assertEquals;

import cn.com.belnovio.pki.TestCerts;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.CryptoTokenManager;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.x509.cert.X509Cert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.security.KeyPair;
import java.security.cert.CertPathValidatorException;
import java.util.Arrays;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.BeforeClass;
import org.junit.Test;

public class PKCS7Test {

	private static final String ROOT = "CN=Root,O=Belnovio,C=CN";
	private static final String CA = "CN=Sub CA,O=Belnovio,C=CN";
	private static final String USER = "CN=User,O=Belnovio,C=CN";

	/**
	 * Set in makeChain; each certificate is signed by the private key of the one above it, and
	 * root signs itself.
	 */
	private static X509Cert root, ca, user;

	@BeforeClass
	public static void makeChain() throws Exception {
		CryptoToken token = CryptoTokenManager.getCryptoToken(CryptoToken.BC_SOFT_CRYPT);
		GeneratorKeyPairParams rsa = GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 1024);
		KeyPair rootKeys = token.generatorKeyPair(rsa);
		KeyPair caKeys = token.generatorKeyPair(rsa);
		KeyPair userKeys = token.generatorKeyPair(rsa);
		// From the calls here, issue takes the subject, the issuer name, the public key to certify
		// and the private key that signs; each issuer name matches the subject of the certificate
		// whose key signs.
		root = TestCerts.issue(token, SignParams.SIGN_SHA1_RSA, ROOT, ROOT, rootKeys.getPublic(), rootKeys.getPrivate());
		ca = TestCerts.issue(token, SignParams.SIGN_SHA1_RSA, CA, ROOT, caKeys.getPublic(), rootKeys.getPrivate());
		user = TestCerts.issue(token, SignParams.SIGN_SHA1_RSA, USER, CA, userKeys.getPublic(), caKeys.getPrivate());
	}

	private static void assertChain(PKCS7 p7) {
		X509Cert[] certs = p7.getCerts();
		// Expects exactly three certificates in leaf, CA, root order, whatever order the bundle
		// was built from.
		assertEquals(3, certs.length);
		assertEquals(USER, certs[0].getSubjectDN());
		assertEquals(CA, certs[1].getSubjectDN());
		assertEquals(ROOT, certs[2].getSubjectDN());
	}

	@Test
	public void bundleOrdersTheChainAndReadsBack() throws Exception {
		// Given out of order on purpose, so assertChain passing here shows the constructor sorts
		// the chain.
		PKCS7 p7 = new PKCS7(new X509Cert[] { ca, root, user });
		assertChain(p7);
		assertChain(new PKCS7(p7.getPKCS10Base64(true).getBytes()));
		assertChain(new PKCS7(p7.getPKCS10Base64(false).getBytes()));
		assertChain(new PKCS7(new ByteArrayInputStream(p7.getEncoded())));
		byte[] der = p7.getEncoded();
		// Split at byte 100 so the stream constructor must read past the end of the first part to
		// get the whole bundle.
		assertChain(new PKCS7(new SequenceInputStream(new ByteArrayInputStream(der, 0, 100),
				new ByteArrayInputStream(der, 100, der.length - 100))));
		File file = File.createTempFile("bundle", ".p7b");
		file.deleteOnExit();
		p7.saveToFile(file.getPath());
		assertChain(new PKCS7(file.getPath()));
	}

	@Test(expected = CertPathValidatorException.class)
	public void chainWithAGapFails() throws Exception {
		// The user certificate names the sub CA as issuer and the sub CA is absent, so the chain
		// cannot be linked up to root.
		new PKCS7(new X509Cert[] { user, root });
	}

	@Test(expected = PKCSException.class)
	public void truncatedDerFails() throws Exception {
		byte[] der = new PKCS7(new X509Cert[] { ca, root, user }).getEncoded();
		// With the last ten bytes gone, the outer length claims more content than is present, so
		// parsing must end in PKCSException.
		new PKCS7(Arrays.copyOf(der, der.length - 10));
	}

	@Test(expected = PKCSException.class)
	public void contentThatIsNotSignedDataFails() throws Exception {
		// The content type is plain data rather than signed data, so the constructor must refuse
		// it.
		new PKCS7(new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(new byte[] { 1 })));
	}
}
