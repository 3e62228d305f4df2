package cn.com.belnovio.pki.crypto;

/**
 * Thrown by CryptoTokenManager when no token is known, or can be loaded, under a type name.
 */
public class NoSuchCryptoTypeException extends Exception {

	private static final long serialVersionUID = 2914651386312072845L;

	public NoSuchCryptoTypeException(String msg)
	{
		super(msg);
	}
}
