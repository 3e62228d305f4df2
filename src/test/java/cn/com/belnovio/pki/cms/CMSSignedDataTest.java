/*
 * Signs a fixed byte string as CMS signed data through CMSSignedData and checks what survives a
 * trip through the encoded form. A class-wide soft token, RSA key pair and self-issued certificate
 * are built once and used by most tests. signed() attaches a signer and Generate builds the
 * structure. reload() then encodes it and parses the bytes into a fresh object, so the assertions
 * read a parsed copy rather than the builder. Other tests cover detached content, key-identifier
 * signers, several signers, a CRL, other input forms and SM2.
 */
package cn.com.belnovio.pki.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.belnovio.pki.TestCerts;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.CryptoTokenManager;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.util.Base64;
import cn.com.belnovio.pki.x509.cert.X509Cert;
import cn.com.belnovio.pki.x509.crl.X509CRL;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org.junit.BeforeClass;
import org.junit.Test;

public class CMSSignedDataTest {

	/**
	 * Message signed by the generated structures; the attached tests compare getContent() of the
	 * parsed copy with it.
	 */
	private static final byte[] CONTENT = "content to sign".getBytes();

	private static final String SIGNER = "CN=Signer,O=Belnovio,C=CN";

	private static CryptoToken soft;

	private static KeyPair keys;

	/**
	 * Self-issued certificate for keys, with SIGNER as both subject and issuer, used as the signer
	 * certificate in most tests.
	 */
	private static X509Cert cert;

	@BeforeClass
	public static void makeSigner() throws Exception {
		// The token must be fetched first, because newRsaKeys() and the certificate issue both
		// call into it.
		soft = CryptoTokenManager.getCryptoToken(CryptoToken.BC_SOFT_CRYPT);
		keys = newRsaKeys();
		cert = TestCerts.issue(soft, SignParams.SIGN_SHA1_RSA, SIGNER, SIGNER, keys.getPublic(), keys.getPrivate());
	}

	private static KeyPair newRsaKeys() throws Exception {
		return soft.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 1024));
	}

	/**
	 * Adds one SHA1-with-RSA signer to a new structure on the given token; the caller still has to
	 * call Generate before the structure can be encoded.
	 */
	private static CMSSignedData signed(CryptoToken token, KeyPair signerKeys, X509Cert signerCert) throws Exception {
		CMSSignedData data = new CMSSignedData(token);
		data.AddSigner(SignParams.getInstance(SignParams.SIGN_SHA1_RSA, signerKeys.getPrivate()), signerCert);
		return data;
	}

	/**
	 * Parses the bytes from GetSignedDataForByte into a new object, so a test sees what a receiver
	 * of the encoding sees and not state held in the builder.
	 */
	private static CMSSignedData reload(CryptoToken token, CMSSignedData data) throws Exception {
		CMSSignedData loaded = new CMSSignedData(token);
		loaded.load(data.GetSignedDataForByte());
		return loaded;
	}

	@Test
	public void attachedWithDefaultAttributes() throws Exception {
		CMSSignedData data = signed(soft, keys, cert);
		data.Generate(CONTENT, true, true);
		CMSSignedData loaded = reload(soft, data);
		// With no arguments, verify checks the signature against the content carried inside the
		// structure.
		assertTrue(loaded.verify());
		assertArrayEquals(CONTENT, loaded.getContent());
		// The signer certificate found during verification is the one that was added, compared by
		// its encoding.
		assertArrayEquals(cert.getX509Certificate().getEncoded(), loaded.getVerifySignCert().getEncoded());
		// Passing bytes makes verify check them instead of the embedded content, so a changed
		// message is caught.
		assertFalse(loaded.verify("altered content".getBytes()));
	}

	@Test
	public void noSignerDoesNotVerify() throws Exception {
		CMSSignedData data = new CMSSignedData(soft);
		// Only a certificate is added, never a signer; such a structure must make verify return
		// false rather than pass with nothing to check.
		data.AddCert(cert);
		data.Generate(CONTENT, true, true);
		assertFalse(reload(soft, data).verify());
	}

	@Test
	public void detachedVerifiedWithTheContent() throws Exception {
		CMSSignedData data = signed(soft, keys, cert);
		// Passing false as the second argument leaves the content out. The parsed copy then
		// verifies only when the caller supplies the message.
		data.Generate(CONTENT, false, true);
		CMSSignedData loaded = reload(soft, data);
		assertFalse(loaded.verify());
		assertTrue(loaded.verify(CONTENT));
	}

	@Test
	public void withoutDefaultAttributes() throws Exception {
		CMSSignedData data = signed(soft, keys, cert);
		// Built through the four-argument Generate overload; the result must still verify and
		// still reject altered content.
		data.Generate(CONTENT, true, false, true);
		CMSSignedData loaded = reload(soft, data);
		assertTrue(loaded.verify());
		assertFalse(loaded.verify("altered content".getBytes()));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void keyIdSigner() throws Exception {
		// Builds by hand a certificate carrying a subject key identifier extension, signed with
		// its own key and valid from one day before now to one day after (86400000 ms is one day).
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.TEN);
		generator.setSubjectDN(new org.bouncycastle.asn1.x509.X509Name(SIGNER));
		generator.setIssuerDN(new org.bouncycastle.asn1.x509.X509Name(SIGNER));
		generator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		generator.setPublicKey(keys.getPublic());
		generator.setSignatureAlgorithm("SHA1WithRSAEncryption");
		SubjectKeyIdentifier ski = new SubjectKeyIdentifierStructure(keys.getPublic());
		generator.addExtension(X509Extensions.SubjectKeyIdentifier, false, ski);
		// Re-encoding the generated certificate gives the library's X509Cert type that AddSigner
		// takes.
		X509Cert kidCert = new X509Cert(generator.generate(keys.getPrivate(), CryptoToken.SOFT_PROVDER).getEncoded());
		CMSSignedData data = signed(soft, keys, kidCert);
		data.Generate(CONTENT, true, false);
		CMSSignedData loaded = reload(soft, data);
		// A CMS SignerIdentifier is either an untagged issuer-and-serial SEQUENCE or the
		// [0]-tagged subject key identifier, so a tagged SID shows the signer was named by key
		// identifier.
		assertTrue(SignerInfo.getInstance(loaded.GetSignedData().getSignerInfos().getObjectAt(0)).getSID().isTagged());
		assertTrue(loaded.verify());
	}

	@Test
	public void twoSignersWithTheSameAlgorithm() throws Exception {
		// A second signer with its own key and self-issued certificate, using the same
		// SHA1-with-RSA algorithm as the first.
		KeyPair otherKeys = newRsaKeys();
		String other = "CN=Second,O=Belnovio,C=CN";
		X509Cert otherCert = TestCerts.issue(soft, SignParams.SIGN_SHA1_RSA, other, other, otherKeys.getPublic(),
				otherKeys.getPrivate());
		CMSSignedData data = signed(soft, keys, cert);
		data.AddSigner(SignParams.getInstance(SignParams.SIGN_SHA1_RSA, otherKeys.getPrivate()), otherCert);
		data.Generate(CONTENT, true, true);
		CMSSignedData loaded = reload(soft, data);
		// Both SignerInfos survive encoding as separate entries.
		assertEquals(2, loaded.GetSignedData().getSignerInfos().size());
		assertTrue(loaded.verify());
		// Given a certificate array, verification passes when the array covers both signers and
		// fails when the second certificate is left out.
		assertTrue(loaded.verify(new X509Cert[] { cert, otherCert }));
		assertFalse(loaded.verify(new X509Cert[] { cert }));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void base64FileAndCrl() throws Exception {
		// A CRL naming SIGNER as issuer, signed with the signer's key and valid for one day, so
		// its exact bytes can be compared after parsing.
		X509V2CRLGenerator crlGenerator = new X509V2CRLGenerator();
		crlGenerator.setIssuerDN(new org.bouncycastle.asn1.x509.X509Name(SIGNER));
		crlGenerator.setThisUpdate(new Date());
		crlGenerator.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		crlGenerator.setSignatureAlgorithm("SHA1WithRSAEncryption");
		byte[] crl = crlGenerator.generate(keys.getPrivate(), CryptoToken.SOFT_PROVDER).getEncoded();
		CMSSignedData data = signed(soft, keys, cert);
		data.AddCRL(new X509CRL(crl));
		data.Generate(CONTENT, true, true);

		CMSSignedData fromBase64 = new CMSSignedData(soft);
		// The same structure is parsed from its Base64 form, then from a temporary file, then from
		// a stream, and each copy must verify.
		fromBase64.load(Base64.encode(data.GetSignedDataForByte()));
		assertTrue(fromBase64.verify());
		// The first CRL in the parsed structure has exactly the bytes that were added.
		assertArrayEquals(crl, fromBase64.GetSignedData().getCRLs().getObjectAt(0).getDERObject().getEncoded());

		File file = File.createTempFile("signed", ".p7s");
		// deleteOnExit removes the file when the JVM ends, not when this test ends.
		file.deleteOnExit();
		data.GetSignedDataForFile(file.getPath());
		CMSSignedData fromFile = new CMSSignedData(soft);
		fromFile.load(file.getPath());
		assertTrue(fromFile.verify());
		CMSSignedData fromStream = new CMSSignedData(soft);
		fromStream.load(data.GetSignedDataForInputStream());
		assertTrue(fromStream.verify());
	}

	@Test
	public void opensslSignerNamingRsaEncryptionWithSha256() throws Exception {
		CMSSignedData loaded = new CMSSignedData(soft);
		// Parses a signed structure produced elsewhere and stored as a resource beside this class,
		// then checks its signature, content and signer certificate.
		loaded.load(CMSSignedDataTest.class.getResourceAsStream("openssl-sha256.p7s"));
		assertTrue(loaded.verify());
		assertArrayEquals(CONTENT, loaded.getContent());
		assertEquals("C=CN,O=Belnovio,CN=OpenSSL Signer", loaded.getVerifySignCert().getSubjectX500Principal().getName());
	}

	@Test
	public void sha224RsaAndSha384EcdsaSigners() throws Exception {
		// A 256-bit ECDSA key with its own SHA384-with-ECDSA certificate is signed alongside the
		// shared RSA key under SHA224, so one structure mixes two algorithms and two digests.
		KeyPair ec = soft.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.ECDSA_KEY, 256));
		X509Cert ecCert = TestCerts.issue(soft, SignParams.SIGN_SHA384_ECDSA, SIGNER, SIGNER, ec.getPublic(), ec.getPrivate());
		CMSSignedData data = new CMSSignedData(soft);
		data.AddSigner(SignParams.getInstance(SignParams.SIGN_SHA224_RSA, keys.getPrivate()), cert);
		data.AddSigner(SignParams.getInstance(SignParams.SIGN_SHA384_ECDSA, ec.getPrivate()), ecCert);
		data.Generate(CONTENT, true, true);
		CMSSignedData loaded = reload(soft, data);
		assertTrue(loaded.verify());
		assertFalse(loaded.verify("altered content".getBytes()));
	}

	@Test
	public void sm2Signer() throws Exception {
		// SM2 signing needs the SM token, which is used both to build the structure and to parse
		// it in reload.
		CryptoToken sm = CryptoTokenManager.getCryptoToken(CryptoToken.SM_SOFT_CRYPT);
		KeyPair sm2 = sm.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.SM2_KEY, 256));
		X509Cert sm2Cert = TestCerts.issue(sm, SignParams.SIGN_SM3_SM2, SIGNER, SIGNER, sm2.getPublic(), sm2.getPrivate());
		CMSSignedData data = new CMSSignedData(sm);
		data.AddSigner(SignParams.getInstance(SignParams.SIGN_SM3_SM2, sm2.getPrivate()), sm2Cert);
		data.Generate(CONTENT, true, true);
		CMSSignedData loaded = reload(sm, data);
		assertTrue(loaded.verify());
		assertFalse(loaded.verify("altered content".getBytes()));
	}
}
