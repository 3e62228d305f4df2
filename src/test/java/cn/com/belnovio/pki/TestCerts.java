/*
 * Issues a certificate through X509CertGenerator and reads its encoding back as an X509Cert. The
 * caller picks token, algorithm, names, subject key and signing key, so subject equal to issuer
 * plus the subject's own private key gives a self-signed certificate.
 */
package cn.com.belnovio.pki;

import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.x509.cert.X509Cert;
import cn.com.belnovio.pki.x509.cert.X509CertGenerator;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

/**
 * Test helper: a certificate made and signed through a token, valid from yesterday for a year.
 */
public class TestCerts {

	/**
	 * One day in milliseconds; validity runs from one day before now to 365 days after.
	 */
	private static final long DAY = 86400000L;

	public static X509Cert issue(CryptoToken token, String sigAlg, String subject, String issuer, PublicKey key,
			PrivateKey issuerKey) throws Exception {
		X509CertGenerator generator = new X509CertGenerator(token);
		generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		generator.setSignatureAlgorithm(sigAlg);
		generator.setSubjectDN(subject);
		generator.setIssuerDN(issuer);
		generator.setPublicKey(key);
		generator.setNotBefore(new Date(System.currentTimeMillis() - DAY));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 365 * DAY));
		return new X509Cert(generator.generate(issuerKey).getEncoded());
	}
}
