/*
 * Registry of digest algorithm names, built once at class load, that hands out one shared
 * DigestParams per name for SMSoftCryptoToken.digest to read.
 */
package cn.com.belnovio.pki.crypto.params;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

public class DigestParams implements CryptoParams
{
	public static final String DIGEST_MD2 = "MD2";
	public static final String DIGEST_MD4 = "MD4";
	public static final String DIGEST_MD5 = "MD5";
	public static final String DIGEST_SM3 ="SM3";
	public static final String DIGEST_SHA1 = "SHA1";
	public static final String DIGEST_SHA224 = "SHA224";
	public static final String DIGEST_SHA256 = "SHA256";
	public static final String DIGEST_SHA384 = "SHA384";
	public static final String DIGEST_SHA512 = "SHA512";

	/**
	 * Lookup is by exact name. SHA256 is registered, so getInstance("SHA-256") or
	 * getInstance("sha256") throws NoSuchAlgorithmException.
	 */
	private static Hashtable algorithms = new Hashtable();

	static
	{
		algorithms.put(DIGEST_MD2, new DigestParams(DIGEST_MD2));
		algorithms.put(DIGEST_MD4, new DigestParams(DIGEST_MD4));
		algorithms.put(DIGEST_MD5, new DigestParams(DIGEST_MD5));
		algorithms.put(DIGEST_SM3, new DigestParams(DIGEST_SM3));
		algorithms.put(DIGEST_SHA1, new DigestParams(DIGEST_SHA1));
		algorithms.put(DIGEST_SHA224, new DigestParams(DIGEST_SHA224));
		algorithms.put(DIGEST_SHA256, new DigestParams(DIGEST_SHA256));
		algorithms.put(DIGEST_SHA384, new DigestParams(DIGEST_SHA384));
		algorithms.put(DIGEST_SHA512, new DigestParams(DIGEST_SHA512));
	}

	/**
	 * Returns the shared instance, not a copy. Calling setAlgorithm on it renames that entry for
	 * every later caller, while the table key keeps the old name.
	 */
	public static DigestParams getInstance(String algorithm)
			throws NoSuchAlgorithmException
	{
		if (algorithms.containsKey(algorithm))
		{
			return (DigestParams) (algorithms.get(algorithm));
		}
		throw new NoSuchAlgorithmException("No such algorethm [" + algorithm
				+ "] in digest params. ");
	}

	String algorithm;

	/**
	 * Private, so instances exist only as the table entries made in the static block.
	 */
	private DigestParams(String algorithm)
	{
		this.algorithm = algorithm;
	}

	@Override
	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	@Override
	public String getAlgorithm()
	{
		return algorithm;
	}
}
