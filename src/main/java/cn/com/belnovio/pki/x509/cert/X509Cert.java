/*
 * Holds one certificate both as Bouncy Castle's ASN.1 structure and as a JCA X509Certificate built
 * from it: names come from the structure, the public key from the JCA object. Input bytes may be
 * PEM, found by searching for the BEGIN line, or DER; PEM is reduced to DER before parsing.
 * getCertEncodedPem goes the other way, from the structure's DER encoding to PEM text.
 */
package cn.com.belnovio.pki.x509.cert;

import cn.com.belnovio.pki.util.Base64;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * An X.509 certificate on Bouncy Castle's certificate object, read from DER or PEM. Subject and
 * issuer names come out in one string form, so one can be matched against the other.
 */
public class X509Cert
{
	private static final int PEM_LINE_LENGTH = 64;
	private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
	private static final String END_CERT = "-----END CERTIFICATE-----";

	private X509CertificateStructure certStructure;

	private X509Certificate x509Certificate;

	public X509Cert(byte[] cert) throws X509CertException
	{
		String text = new String(cert);
		int begin = text.indexOf(BEGIN_CERT);
		// Bytes without the BEGIN line are parsed as DER unchanged; with it, only the text between
		// BEGIN and the first END after it is Base64-decoded, once white space and line breaks are
		// removed.
		if (begin != -1)
		{
			int end = text.indexOf(END_CERT, begin);
			if (end == -1)
				throw new X509CertException("The PEM certificate has no end line.");
			cert = Base64.decode(Base64.convert(text.substring(begin + BEGIN_CERT.length(), end).getBytes()));
		}
		try
		{
			// Each of the three parse failures becomes the same checked X509CertException, with
			// the original kept as cause.
			init(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert)));
		} catch (IOException e)
		{
			throw new X509CertException("Can't read the certificate.", e);
		} catch (IllegalArgumentException e)
		{
			throw new X509CertException("Can't read the certificate.", e);
		} catch (CertificateParsingException e)
		{
			throw new X509CertException("Can't read the certificate.", e);
		}
	}

	public X509Cert(X509CertificateStructure certStructure)
	{
		try
		{
			init(certStructure);
		} catch (CertificateParsingException e)
		{
			// This constructor declares no checked exception, so a parse failure surfaces as
			// unchecked IllegalArgumentException instead.
			throw new IllegalArgumentException("Can't read the certificate.", e);
		}
	}

	private void init(X509CertificateStructure certStructure) throws CertificateParsingException
	{
		this.certStructure = certStructure;
		this.x509Certificate = new X509CertificateObject(certStructure);
	}

	public X509CertificateStructure getCertStructure()
	{
		return certStructure;
	}

	public X509Certificate getX509Certificate()
	{
		return x509Certificate;
	}

	public PublicKey getPublicKey()
	{
		return x509Certificate.getPublicKey();
	}

	public String getSubjectDN()
	{
		return certStructure.getSubject().toString();
	}

	public String getIssuerDN()
	{
		return certStructure.getIssuer().toString();
	}

	/**
	 * True when the subject and issuer names are the same.
	 */
	public boolean isSelfSigned()
	{
		return certStructure.getSubject().equals(certStructure.getIssuer());
	}

	public String getCertEncodedPem() throws X509CertException
	{
		String b64;
		try
		{
			b64 = new String(Base64.encode(certStructure.getEncoded(ASN1Encodable.DER)));
		} catch (IOException e)
		{
			throw new X509CertException("Can't encode the certificate.", e);
		}
		StringBuilder pem = new StringBuilder(BEGIN_CERT).append("\n");
		// The Base64 text goes out in lines of 64 characters, each ending in a newline: 1000
		// characters give 15 full lines and one of 40.
		for (int i = 0; i < b64.length(); i += PEM_LINE_LENGTH)
			pem.append(b64, i, Math.min(b64.length(), i + PEM_LINE_LENGTH)).append("\n");
		return pem.append(END_CERT).append("\n").toString();
	}
}
