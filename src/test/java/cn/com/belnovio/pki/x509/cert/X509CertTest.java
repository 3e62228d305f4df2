/*
 * Makes a self-signed RSA root once, then issues RSA and SM2 certificates with TestCerts and
 * checks their names, signature algorithms and signatures, and that each reads back the same from
 * DER and from PEM. Text that is not a certificate must fail, and a CRL signed by the root key
 * must parse from its encoding. The root key pair is shared, and it also signs the user
 * certificate and the CRL.
 */
package cn.com.belnovio.pki.x509.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.belnovio.pki.TestCerts;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.CryptoTokenManager;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;
import cn.com.belnovio.pki.x509.crl.X509CRL;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

public class X509CertTest {

	private static final String ROOT = "CN=Root CA,O=Belnovio,C=CN";

	private static CryptoToken soft;

	private static KeyPair rootKeys;

	private static X509Cert root;

	@BeforeClass
	public static void makeRoot() throws Exception {
		soft = CryptoTokenManager.getCryptoToken(CryptoToken.BC_SOFT_CRYPT);
		rootKeys = soft.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 1024));
		// Subject and issuer are the same name and it is signed with its own private key, which
		// makes it self-signed.
		root = TestCerts.issue(soft, SignParams.SIGN_SHA1_RSA, ROOT, ROOT, rootKeys.getPublic(), rootKeys.getPrivate());
	}

	/**
	 * The certificate read back from its DER and from its PEM text says the same.
	 */
	private static void assertReadsBack(X509Cert cert) throws Exception {
		// The same byte-array constructor is given both the DER and the PEM text, so it must
		// accept either form.
		for (byte[] encoded : new byte[][] { cert.getX509Certificate().getEncoded(), cert.getCertEncodedPem().getBytes() }) {
			X509Cert read = new X509Cert(encoded);
			assertEquals(cert.getSubjectDN(), read.getSubjectDN());
			assertEquals(cert.getIssuerDN(), read.getIssuerDN());
			assertEquals(cert.getPublicKey(), read.getPublicKey());
			assertEquals(cert.isSelfSigned(), read.isSelfSigned());
		}
	}

	@Test
	public void rsaSelfSignedCertificate() throws Exception {
		assertEquals(ROOT, root.getSubjectDN());
		assertTrue(root.isSelfSigned());
		// The name the certificate reports when it was issued with SIGN_SHA1_RSA.
		assertEquals("SHA1WithRSAEncryption", root.getX509Certificate().getSigAlgName());
		// verify throws if the signature does not match the root public key, so no assertion is
		// needed.
		root.getX509Certificate().verify(rootKeys.getPublic());
		assertReadsBack(root);
	}

	@Test
	public void rsaCertificateIssuedByTheRoot() throws Exception {
		KeyPair user = soft.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 1024));
		// Signed by the root private key with SHA-256, so issuer and subject differ and the
		// certificate is not self-signed.
		X509Cert cert = TestCerts.issue(soft, SignParams.SIGN_SHA256_RSA, "CN=User,O=Belnovio,C=CN", ROOT,
				user.getPublic(), rootKeys.getPrivate());
		assertFalse(cert.isSelfSigned());
		assertEquals(ROOT, cert.getIssuerDN());
		assertEquals(user.getPublic(), cert.getPublicKey());
		cert.getX509Certificate().verify(rootKeys.getPublic());
		assertReadsBack(cert);
	}

	@Test
	public void sm2CertificateSignedWithSm3WithSm2() throws Exception {
		CryptoToken sm = CryptoTokenManager.getCryptoToken(CryptoToken.SM_SOFT_CRYPT);
		KeyPair keys = sm.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.SM2_KEY, 256));
		String dn = "CN=SM2 CA,O=Belnovio,C=CN";
		X509Cert cert = TestCerts.issue(sm, SignParams.SIGN_SM3_SM2, dn, dn, keys.getPublic(), keys.getPrivate());
		X509Certificate x509 = cert.getX509Certificate();
		assertEquals("SM3WithSM2", x509.getSigAlgName());
		// The SM2 signature is checked with the token's verifySign over the TBS bytes and the
		// signature value rather than with X509Certificate.verify.
		assertTrue(sm.verifySign(VerifySignParams.getInstance(VerifySignParams.SIGN_SM3_SM2, cert.getPublicKey()),
				x509.getTBSCertificate(), x509.getSignature()));
		assertReadsBack(cert);
	}

	@Test(expected = X509CertException.class)
	public void textThatIsNoCertificateFails() throws Exception {
		// The PEM markers are well formed but the body is not a certificate; this must raise
		// X509CertException.
		new X509Cert("-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----\n".getBytes());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void crlFromItsEncoding() throws Exception {
		// The CRL is built with the Bouncy Castle generator, hence the suppressed deprecation
		// warning, and is signed with the root private key.
		X509V2CRLGenerator generator = new X509V2CRLGenerator();
		generator.setIssuerDN(new org.bouncycastle.asn1.x509.X509Name(ROOT));
		generator.setThisUpdate(new Date());
		// 86400000 ms is 24 × 60 × 60 × 1000, so the next update is one day later.
		generator.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		generator.setSignatureAlgorithm("SHA1WithRSAEncryption");
		// A single revoked entry with serial 42 and reason code 0.
		generator.addCRLEntry(BigInteger.valueOf(42), new Date(), 0);
		// The CRL is encoded and X509CRL parses it from those bytes, so the checks below test the
		// parse, not the generator's own object.
		X509CRL crl = new X509CRL(generator.generate(rootKeys.getPrivate(), CryptoToken.SOFT_PROVDER).getEncoded());
		assertEquals(ROOT, crl.getCertList().getIssuer().toString());
		// The first revoked entry must carry serial 42.
		assertEquals(BigInteger.valueOf(42), crl.getCertList().getRevokedCertificates()[0].getUserCertificate().getValue());
	}
}
