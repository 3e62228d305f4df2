package cn.com.belnovio.pki.x509.crl;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.CertificateList;

/**
 * A certificate revocation list read from its DER encoding.
 */
public class X509CRL
{
	private CertificateList certList;

	public X509CRL(byte[] encoded) throws IOException
	{
		certList = CertificateList.getInstance(ASN1Object.fromByteArray(encoded));
	}

	public CertificateList getCertList()
	{
		return certList;
	}
}
