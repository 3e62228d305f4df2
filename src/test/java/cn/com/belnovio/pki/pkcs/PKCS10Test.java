/*
 * Checks that certificate requests built by PKCS10, from a key pair or from an issued certificate
 * and its key, read back with the same subject and public key from Base64 text, raw DER, streams
 * and a file, and that a damaged signature is refused. The software token and the RSA key pair are
 * made once in loadToken and shared by every test.
 */
package cn.com.belnovio.pki.pkcs;

import static org.junit.Assert.assertArrayEquals;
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

import org.junit.BeforeClass;
import org.junit.Test;

public class PKCS10Test {

	/**
	 * Compared as a string with getSubject().toString(), so the request must give back this exact
	 * order and spacing.
	 */
	private static final String SUBJECT = "CN=Requester,O=Belnovio,C=CN";

	private static CryptoToken soft;

	private static KeyPair rsa;

	@BeforeClass
	public static void loadToken() throws Exception {
		soft = CryptoTokenManager.getCryptoToken(CryptoToken.BC_SOFT_CRYPT);
		// One 1024-bit RSA pair serves every test, including the certificate that
		// requestFromACertificateAndItsKey issues.
		rsa = soft.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 1024));
	}

	/**
	 * Only the subject and the encoded public key are compared; the signature and any attributes
	 * of the two requests are not.
	 */
	private static void assertSame(PKCS10 expected, PKCS10 read) {
		assertEquals(expected.getSubject(), read.getSubject());
		assertArrayEquals(expected.getPublicKey().getEncoded(), read.getPublicKey().getEncoded());
	}

	@Test
	public void rsaRequestWrittenAndReadEveryWay() throws Exception {
		PKCS10 p10 = new PKCS10(soft, SignParams.SIGN_SHA1_RSA, SUBJECT, null, rsa);
		assertEquals(SUBJECT, p10.getSubject().toString());
		// Both flag values of getPKCS10Base64 must produce text that the byte-array constructor
		// parses back to the same request.
		assertSame(p10, new PKCS10(soft, p10.getPKCS10Base64(true).getBytes()));
		assertSame(p10, new PKCS10(soft, p10.getPKCS10Base64(false).getBytes()));
		assertSame(p10, new PKCS10(soft, p10.getEncoded()));
		assertSame(p10, new PKCS10(soft, new ByteArrayInputStream(p10.getEncoded())));
		byte[] der = p10.getEncoded();
		// A SequenceInputStream returns at most 100 bytes from a single read while it is on its
		// first part, so this passes only if the stream constructor keeps reading to the end; the
		// DER of a 1024-bit RSA request is well over 100 bytes.
		assertSame(p10, new PKCS10(soft, new SequenceInputStream(new ByteArrayInputStream(der, 0, 100),
				new ByteArrayInputStream(der, 100, der.length - 100))));
		File file = File.createTempFile("request", ".p10");
		file.deleteOnExit();
		p10.saveP10Der(file.getPath());
		assertSame(p10, new PKCS10(soft, file));
	}

	@Test
	public void sm2Request() throws Exception {
		CryptoToken sm = CryptoTokenManager.getCryptoToken(CryptoToken.SM_SOFT_CRYPT);
		KeyPair sm2 = sm.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.SM2_KEY, 256));
		PKCS10 p10 = new PKCS10(sm, SignParams.SIGN_SM3_SM2, SUBJECT, null, sm2);
		assertSame(p10, new PKCS10(sm, p10.getPKCS10Base64(true).getBytes()));
	}

	@Test
	public void requestFromACertificateAndItsKey() throws Exception {
		X509Cert cert = TestCerts.issue(soft, SignParams.SIGN_SHA1_RSA, SUBJECT, SUBJECT, rsa.getPublic(), rsa.getPrivate());
		// The request takes its subject from the certificate and is signed with the matching
		// private key.
		PKCS10 p10 = new PKCS10(soft, cert, rsa.getPrivate());
		assertEquals(cert.getSubjectDN(), p10.getSubject().toString());
		assertSame(p10, new PKCS10(soft, p10.getEncoded()));
	}

	@Test(expected = PKCSException.class)
	public void alteredSignatureFails() throws Exception {
		byte[] der = new PKCS10(soft, SignParams.SIGN_SHA1_RSA, SUBJECT, null, rsa).getEncoded();
		// The last DER byte lies inside the signature bit string, the final field of the request,
		// so the structure still parses but verification must fail with PKCSException.
		der[der.length - 1] ^= 1;
		new PKCS10(soft, der);
	}
}
