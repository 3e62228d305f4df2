/*
 * Runs the library end to end through its tokens: RSA key generation, a self-signed certificate, a
 * PKCS#10 request, CMS signed data that is generated, reloaded and verified, and an SM3WithSM2
 * signature that is then verified. Each step prints one result line, so the output shows how far a
 * run got.
 */
package cn.com.belnovio.pki;

import cn.com.belnovio.pki.cms.CMSSignedData;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.CryptoTokenManager;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;
import cn.com.belnovio.pki.pkcs.PKCS10;
import cn.com.belnovio.pki.x509.cert.X509Cert;
import cn.com.belnovio.pki.x509.cert.X509CertGenerator;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.util.encoders.Hex;

/**
 * Example: the library used as a caller would, through its public classes.
 * Run with: mvn -q test-compile exec:java
 */
public class Example {

	public static void main(String[] args) throws Exception {
		CryptoToken soft = CryptoTokenManager.getCryptoToken(CryptoToken.BC_SOFT_CRYPT);
		KeyPair rsa = soft.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 2048));
		System.out.println("RSA key pair: " + rsa.getPublic().getAlgorithm() + ", "
				+ rsa.getPublic().getEncoded().length + " bytes of public key");

		X509CertGenerator generator = new X509CertGenerator(soft);
		generator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		generator.setSignatureAlgorithm(SignParams.SIGN_SHA1_RSA);
		generator.setSubjectDN("CN=Example,O=Example Org,C=CN");
		// Subject and issuer are the same name and the certificate is signed with the key it
		// certifies, so isSelfSigned prints true.
		generator.setIssuerDN("CN=Example,O=Example Org,C=CN");
		generator.setPublicKey(rsa.getPublic());
		generator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		// The L makes 365 * 86400000L a long: 31,536,000,000 milliseconds, one year of days, would
		// overflow an int.
		generator.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
		// The generated certificate is read back from its encoding so the X509Cert accessors can
		// be shown.
		X509Cert cert = new X509Cert(generator.generate(rsa.getPrivate()).getEncoded());
		System.out.println("Certificate: subject " + cert.getSubjectDN() + ", self-signed " + cert.isSelfSigned()
				+ ", " + cert.getX509Certificate().getSigAlgName());

		PKCS10 request = new PKCS10(soft, SignParams.SIGN_SHA1_RSA, "CN=Example,O=Example Org,C=CN", null, rsa);
		System.out.print("PKCS#10 request:\n" + request.getPKCS10Base64(true));

		byte[] content = "Hello, signed world".getBytes();
		CMSSignedData signedData = new CMSSignedData(soft);
		signedData.AddSigner(SignParams.getInstance(SignParams.SIGN_SHA1_RSA, rsa.getPrivate()), cert);
		signedData.Generate(content, true, true);
		byte[] encoded = signedData.GetSignedDataForByte();
		CMSSignedData loaded = new CMSSignedData(soft);
		// The encoding is loaded into a second CMSSignedData, so verification and content
		// retrieval start from the bytes alone.
		loaded.load(encoded);
		System.out.println("CMS signed data: " + encoded.length + " bytes, verified " + loaded.verify()
				+ ", content \"" + new String(loaded.getContent()) + "\"");

		CryptoToken sm = CryptoTokenManager.getCryptoToken(CryptoToken.SM_SOFT_CRYPT);
		// The SM token makes the SM2 key pair; the same content bytes are signed with SM3WithSM2
		// and checked with the matching public key.
		KeyPair sm2 = sm.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.SM2_KEY, 256));
		byte[] signature = sm.sign(SignParams.getInstance(SignParams.SIGN_SM3_SM2, sm2.getPrivate()), content);
		System.out.println("SM2 signature (SM3WithSM2): " + new String(Hex.encode(signature)));
		System.out.println("SM2 signature verified: "
				+ sm.verifySign(VerifySignParams.getInstance(VerifySignParams.SIGN_SM3_SM2, sm2.getPublic()), content, signature));
	}
}
