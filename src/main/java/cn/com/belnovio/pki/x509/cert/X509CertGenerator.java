/*
 * Builds and signs an X.509 v3 certificate. The setters fill one V3TBSCertificateGenerator that
 * the instance keeps, and generate asks it for the TBS structure, has the CryptoToken sign its DER
 * encoding, and wraps structure, algorithm identifier and signature into a certificate.
 * setSignatureAlgorithm must run before generate, because both the TBS signature field and the
 * signing parameters come from it. Set fields persist, so a second generate reuses them.
 */
package cn.com.belnovio.pki.x509.cert;

import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.PKICryptoException;
import cn.com.belnovio.pki.crypto.params.SignParams;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * Makes an X.509 v3 certificate: Bouncy Castle's generator builds the TBS certificate and the
 * crypto token signs it.
 */
public class X509CertGenerator
{
	/**
	 * The signature algorithm OIDs under the SignParams names.
	 */
	private static final String[][] SIGNATURE_ALGORITHMS = {
			{ SignParams.SIGN_MD2_RSA, "1.2.840.113549.1.1.2" },
			{ SignParams.SIGN_MD5_RSA, "1.2.840.113549.1.1.4" },
			{ SignParams.SIGN_SHA1_RSA, "1.2.840.113549.1.1.5" },
			{ SignParams.SIGN_SHA224_RSA, "1.2.840.113549.1.1.14" },
			{ SignParams.SIGN_SHA256_RSA, "1.2.840.113549.1.1.11" },
			{ SignParams.SIGN_SHA384_RSA, "1.2.840.113549.1.1.12" },
			{ SignParams.SIGN_SHA512_RSA, "1.2.840.113549.1.1.13" },
			{ SignParams.SIGN_SM3_SM2, "1.2.156.10197.1.501" },
			{ SignParams.SIGN_SHA1_DSA, "1.2.840.10040.4.3" },
			{ SignParams.SIGN_SHA224_DSA, "2.16.840.1.101.3.4.3.1" },
			{ SignParams.SIGN_SHA256_DSA, "2.16.840.1.101.3.4.3.2" },
			{ SignParams.SIGN_SHA1_ECDSA, "1.2.840.10045.4.1" },
			{ SignParams.SIGN_SHA224_ECDSA, "1.2.840.10045.4.3.1" },
			{ SignParams.SIGN_SHA256_ECDSA, "1.2.840.10045.4.3.2" },
			{ SignParams.SIGN_SHA384_ECDSA, "1.2.840.10045.4.3.3" },
			{ SignParams.SIGN_SHA512_ECDSA, "1.2.840.10045.4.3.4" } };

	/**
	 * OIDS maps a SignParams name to its OID and NAMES the reverse; the static block fills both
	 * from SIGNATURE_ALGORITHMS, so each table row serves both directions.
	 */
	private static final Hashtable<String, String> OIDS = new Hashtable<String, String>();

	private static final Hashtable<String, String> NAMES = new Hashtable<String, String>();

	static
	{
		for (String[] alg : SIGNATURE_ALGORITHMS)
		{
			OIDS.put(alg[0], alg[1]);
			NAMES.put(alg[1], alg[0]);
		}
	}

	private final CryptoToken token;

	private final V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();

	private String signatureAlgorithm;

	private AlgorithmIdentifier sigAlgId;

	public X509CertGenerator(CryptoToken token)
	{
		this.token = token;
	}

	/**
	 * The algorithm identifier of a SignParams name; RSA ones carry NULL parameters.
	 */
	public static AlgorithmIdentifier getSignatureAlgorithmIdentifier(String sigAlgName) throws NoSuchAlgorithmException
	{
		String oid = OIDS.get(sigAlgName);
		if (oid == null)
			throw new NoSuchAlgorithmException("No OID is known for the signature algorithm [" + sigAlgName + "].");
		// Only names ending in "RSAEncryption" get an explicit NULL parameter; names without that
		// ending get an identifier with no parameters.
		if (sigAlgName.endsWith("RSAEncryption"))
			return new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), new DERNull());
		return new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid));
	}

	/**
	 * The SignParams name of a signature algorithm OID.
	 */
	public static String getSignatureAlgorithmName(DERObjectIdentifier oid) throws NoSuchAlgorithmException
	{
		// Looks up by the dotted string, so any OID object with the same text matches; an unknown
		// OID throws instead of returning null.
		String name = NAMES.get(oid.getId());
		if (name == null)
			throw new NoSuchAlgorithmException("No signature algorithm is known for the OID [" + oid + "].");
		return name;
	}

	public void setSerialNumber(BigInteger serialNumber)
	{
		tbsGen.setSerialNumber(new DERInteger(serialNumber));
	}

	/**
	 * Takes a SignParams name, such as "SHA1WithRSAEncryption" or "SM3WithSM2".
	 */
	public void setSignatureAlgorithm(String sigAlgName)
	{
		try
		{
			// The lookup runs first, so an unknown name throws IllegalArgumentException and leaves
			// the earlier algorithm and identifier in place.
			sigAlgId = getSignatureAlgorithmIdentifier(sigAlgName);
		} catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		signatureAlgorithm = sigAlgName;
		// The same identifier goes into the TBS signature field here and into the outer algorithm
		// field in generate, which X.509 requires to match.
		tbsGen.setSignature(sigAlgId);
	}

	public void setSubjectDN(String subjectDN)
	{
		// X509Name parses DN text such as "CN=Example,O=Example Org,C=CN" into its attribute
		// sequence.
		tbsGen.setSubject(new X509Name(subjectDN));
	}

	public void setIssuerDN(String issuerDN)
	{
		tbsGen.setIssuer(new X509Name(issuerDN));
	}

	public void setPublicKey(PublicKey publicKey)
	{
		try
		{
			// The key's encoding is parsed back into a SubjectPublicKeyInfo, so the key must
			// encode in that X.509 form; an IOException becomes IllegalArgumentException.
			tbsGen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(publicKey.getEncoded())));
		} catch (IOException e)
		{
			throw new IllegalArgumentException("Can't read the public key.", e);
		}
	}

	public void setNotBefore(Date notBefore)
	{
		tbsGen.setStartDate(new Time(notBefore));
	}

	public void setNotAfter(Date notAfter)
	{
		tbsGen.setEndDate(new Time(notAfter));
	}

	/**
	 * Signs the certificate through the token with the issuer's private key.
	 */
	public X509Certificate generate(PrivateKey privateKey) throws NoSuchAlgorithmException, PKICryptoException,
			CertificateParsingException
	{
		TBSCertificateStructure tbs = tbsGen.generateTBSCertificate();
		// The signature covers the DER encoding of the TBS certificate, made with the name from
		// setSignatureAlgorithm and the issuer key passed to this method.
		byte[] signature = token.sign(SignParams.getInstance(signatureAlgorithm, privateKey), tbs.getDEREncoded());
		// The certificate is SEQUENCE { tbsCertificate, signatureAlgorithm, signatureValue } in
		// that order, as X.509 defines it.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(sigAlgId);
		v.add(new DERBitString(signature));
		return new X509CertificateObject(new X509CertificateStructure(new DERSequence(v)));
	}
}
