package cn.com.belnovio.pki.x509.cert;

/**
 * Thrown when a certificate cannot be read or encoded.
 */
public class X509CertException extends Exception {

	private static final long serialVersionUID = 5188043675437917606L;

	public X509CertException(String msg)
	{
		super(msg);
	}

	public X509CertException(String msg , Throwable cause)
	{
		super(msg , cause);
	}
}
