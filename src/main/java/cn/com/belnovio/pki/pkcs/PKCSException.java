package cn.com.belnovio.pki.pkcs;

/**
 * Checked exception of the PKCS#7 and PKCS#10 classes.
 */
public class PKCSException extends Exception {

	private static final long serialVersionUID = -6084718264813470212L;

	public PKCSException(String msg)
	{
		super(msg);
	}

	public PKCSException(String msg , Throwable cause)
	{
		super(msg , cause);
	}
}
