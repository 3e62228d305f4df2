/*
 * Builds one CMS SignerInfo for a signer whose certificate, key and signature algorithm are fixed
 * at construction, with every digest and signature in this class computed through the CryptoToken.
 * toSignerInfo picks the signer identifier from the certificate. It derives the digest algorithm
 * from the prefix of the signature algorithm name through the DIGEST_OIDS table. It can add the
 * three default signed attributes, then signs either the content or the attribute set and
 * assembles the result. No field changes after construction, so one Signer can be used for several
 * contents.
 */
package cn.com.belnovio.pki.cms;

import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.PKICryptoException;
import cn.com.belnovio.pki.crypto.params.DigestParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.sm2.SM2ObjectIdentifiers;
import cn.com.belnovio.pki.x509.cert.X509Cert;
import cn.com.belnovio.pki.x509.cert.X509CertGenerator;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * One signer of a CMS SignedData: its certificate, and the key and algorithm it signs with
 * through the token.
 */
public class Signer
{
	/**
	 * The digest OIDs under the DigestParams names.
	 */
	private static final Hashtable<String, DERObjectIdentifier> DIGEST_OIDS = new Hashtable<String, DERObjectIdentifier>();

	/**
	 * Keys are the DigestParams name constants, so a lookup matches only when the prefix cut from
	 * the signature algorithm name equals one of them exactly, since Hashtable keys are compared
	 * case-sensitively. SHA-1 maps to the OIW identifier and the other SHA variants to the NIST
	 * ones.
	 */
	static
	{
		DIGEST_OIDS.put(DigestParams.DIGEST_MD2, PKCSObjectIdentifiers.md2);
		DIGEST_OIDS.put(DigestParams.DIGEST_MD5, PKCSObjectIdentifiers.md5);
		DIGEST_OIDS.put(DigestParams.DIGEST_SHA1, OIWObjectIdentifiers.idSHA1);
		DIGEST_OIDS.put(DigestParams.DIGEST_SHA224, NISTObjectIdentifiers.id_sha224);
		DIGEST_OIDS.put(DigestParams.DIGEST_SHA256, NISTObjectIdentifiers.id_sha256);
		DIGEST_OIDS.put(DigestParams.DIGEST_SHA384, NISTObjectIdentifiers.id_sha384);
		DIGEST_OIDS.put(DigestParams.DIGEST_SHA512, NISTObjectIdentifiers.id_sha512);
		DIGEST_OIDS.put(DigestParams.DIGEST_SM3, SM2ObjectIdentifiers.sm3);
	}

	/**
	 * Every digest and signature of toSignerInfo runs through this token.
	 */
	private final CryptoToken token;

	private final X509Cert cert;

	/**
	 * Algorithm and key are taken when the signer is made, since SignParams instances are shared
	 * per algorithm.
	 */
	private final String sigAlgName;

	private final PrivateKey privateKey;

	public Signer(CryptoToken token, SignParams signParams, X509Cert cert)
	{
		this.token = token;
		this.cert = cert;
		this.sigAlgName = signParams.getAlgorithm();
		this.privateKey = signParams.getPrivateKey();
	}

	/**
	 * The DigestParams name of the signature algorithm, such as "SHA1" for SHA1WithRSAEncryption.
	 */
	private String getDigestName()
	{
		// Finds the first "WITH" in any case but cuts the name as given. For example,
		// "SHA256withRSA" upper-cases to "SHA256WITHRSA", where "WITH" is at index 6, giving
		// "SHA256". A name with no "WITH" gives index -1, and substring then throws
		// StringIndexOutOfBoundsException.
		return sigAlgName.substring(0, sigAlgName.toUpperCase().indexOf("WITH"));
	}

	public String GetDigestTypeOID() throws NoSuchAlgorithmException
	{
		// A prefix not in the table, or one that differs in case from its key, gives null and so
		// the checked exception below.
		DERObjectIdentifier oid = DIGEST_OIDS.get(getDigestName());
		if (oid == null)
			throw new NoSuchAlgorithmException("No digest OID is known for [" + sigAlgName + "].");
		return oid.getId();
	}

	public X509Cert getCertificate()
	{
		return cert;
	}

	/**
	 * Signs the content, or with default attributes the DER set of content type, signing time and
	 * message digest.
	 */
	public SignerInfo toSignerInfo(DERObjectIdentifier contentType, byte[] content, boolean addDefaultAttributes,
			boolean setIssuerAndSN) throws NoSuchAlgorithmException, PKICryptoException, CertificateEncodingException,
			IOException
	{
		SignerIdentifier sid;
		if (setIssuerAndSN)
		{
			// IssuerAndSerialNumber form: issuer name and serial number are read from the
			// certificate's ASN.1 structure.
			sid = new SignerIdentifier(new IssuerAndSerialNumber(cert.getCertStructure().getIssuer(),
					cert.getCertStructure().getSerialNumber()));
		} else
		{
			// The extension value comes back as an OCTET STRING wrapping the extension's DER.
			// fromExtensionValue removes that outer layer, leaving the inner OCTET STRING that
			// holds the key identifier.
			byte[] ski = cert.getX509Certificate().getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
			if (ski == null)
				throw new CertificateEncodingException("The signer's certificate has no subject key identifier.");
			sid = new SignerIdentifier(ASN1OctetString.getInstance(X509ExtensionUtil.fromExtensionValue(ski)));
		}
		// The digest algorithm identifier carries an explicit NULL parameter.
		AlgorithmIdentifier digAlgId = new AlgorithmIdentifier(new DERObjectIdentifier(GetDigestTypeOID()), new DERNull());
		ASN1Set signedAttributes = null;
		// Without default attributes the signature covers the content itself and signedAttributes
		// stays null, so the SignerInfo carries none.
		byte[] toSign = content;
		if (addDefaultAttributes)
		{
			// The message digest attribute must be the hash of the content under the same digest
			// the signature algorithm names, which is why getDigestName is used here too.
			byte[] hash = token.digest(content, DigestParams.getInstance(getDigestName()));
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new Attribute(CMSAttributes.contentType, new DERSet(contentType)));
			// Signing time is the local clock at the moment of the call, so two calls on the same
			// content give different attribute sets and signatures.
			v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
			v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash))));
			signedAttributes = new DERSet(v);
			// Once attributes are present the signature covers their DER SET encoding, not the
			// content. The same set object goes into the SignerInfo, so what is signed and what is
			// sent match byte for byte.
			toSign = signedAttributes.getEncoded(ASN1Encodable.DER);
		}
		byte[] signature = token.sign(SignParams.getInstance(sigAlgName, privateKey), toSign);
		// The last argument is the unsigned attributes, left absent.
		return new SignerInfo(sid, digAlgId, signedAttributes, X509CertGenerator.getSignatureAlgorithmIdentifier(sigAlgName),
				new DEROctetString(signature), null);
	}
}
