package cn.com.belnovio.pki.cms;

import java.security.cert.X509CertSelector;

import org.bouncycastle.asn1.DEROctetString;

/**
 * Selects the certificate of a signer by issuer and serial number, or by subject key identifier.
 */
public class SignerId extends X509CertSelector
{
	/**
	 * Takes the raw key identifier, as a SignerInfo carries it.
	 */
	public void setSubjectKeyIdentifier(byte[] keyId)
	{
		super.setSubjectKeyIdentifier(keyId == null ? null : new DEROctetString(keyId).getDEREncoded());
	}
}
