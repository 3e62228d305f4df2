/*
 * Creates a signed PKCS#10 request by signing the DER CertificationRequestInfo through a
 * CryptoToken. It then hands the finished SEQUENCE of info, algorithm identifier and signature bit
 * string to the Bouncy Castle constructor. verify goes the other way: it turns the stored
 * algorithm OID back into a name and checks the signature over the DER-encoded info through the
 * token. Both directions map between names and identifiers with X509CertGenerator.
 */
package cn.com.belnovio.pki.pkcs;

import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.PKICryptoException;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;
import cn.com.belnovio.pki.x509.cert.X509CertGenerator;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * A PKCS#10 request on Bouncy Castle's, which reads it and its public key; this one is signed and
 * verified through a crypto token.
 */
public class PKCS10CertificationRequest extends org.bouncycastle.jce.PKCS10CertificationRequest
{
	public PKCS10CertificationRequest(byte[] request)
	{
		super(request);
	}

	public PKCS10CertificationRequest(CryptoToken token, String sigAlgName, X500Name subject, PublicKey key,
			ASN1Set attributes, PrivateKey signingKey) throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException, PKICryptoException
	{
		// The request must exist before super() runs, so the signing happens in a static method
		// whose result is the constructor argument.
		super(sign(token, sigAlgName, subject, key, attributes, signingKey));
	}

	private static ASN1Sequence sign(CryptoToken token, String sigAlgName, X500Name subject, PublicKey key,
			ASN1Set attributes, PrivateKey signingKey) throws NoSuchAlgorithmException, InvalidKeyException,
			SignatureException, PKICryptoException
	{
		// The same name gives both the identifier written into the request and the algorithm the
		// token signs with.
		AlgorithmIdentifier sigAlgId = X509CertGenerator.getSignatureAlgorithmIdentifier(sigAlgName);
		SubjectPublicKeyInfo keyInfo;
		try
		{
			// The key's encoding, read as a SubjectPublicKeyInfo structure, is what the request
			// carries; a parse failure becomes InvalidKeyException.
			keyInfo = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(key.getEncoded()));
		} catch (IOException e)
		{
			throw new InvalidKeyException("Can't read the public key.", e);
		}
		CertificationRequestInfo info = new CertificationRequestInfo(subject, keyInfo, attributes);
		// The signature covers exactly the DER encoding of the info, which verify encodes the same
		// way.
		byte[] signature = token.sign(SignParams.getInstance(sigAlgName, signingKey), info.getDEREncoded());
		if (signature == null)
			throw new SignatureException("The token gave no signature.");
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(info);
		v.add(sigAlgId);
		// The raw token output becomes the bit string, with no unused bits.
		v.add(new DERBitString(signature));
		return new DERSequence(v);
	}

	/**
	 * Checks the request's signature with the key through the token.
	 */
	public boolean verify(CryptoToken token, PublicKey key) throws NoSuchAlgorithmException, IOException,
			PKICryptoException
	{
		// The OID is turned back into a name with X509CertGenerator, the counterpart of
		// getSignatureAlgorithmIdentifier used when signing.
		String sigAlgName = X509CertGenerator.getSignatureAlgorithmName(getSignatureAlgorithm().getObjectId());
		return token.verifySign(VerifySignParams.getInstance(sigAlgName, key),
				getCertificationRequestInfo().getEncoded(ASN1Encodable.DER), getSignature().getBytes());
	}
}
