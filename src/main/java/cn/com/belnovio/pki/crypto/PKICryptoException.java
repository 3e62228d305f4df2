package cn.com.belnovio.pki.crypto;

/**
 * Checked exception of the crypto tokens; each constructor only forwards its arguments to
 * Exception.
 */
public class PKICryptoException extends Exception {

	private static final long serialVersionUID = -3271786180425131460L;

	public PKICryptoException(String msg)
	{
		super(msg);
	}

	public PKICryptoException(String msg , Throwable cause)
	{
		super(msg , cause);
	}

	public PKICryptoException(Throwable e)
	{
		super(e);
	}
}
