/*
 * Supplies the algorithm name and key size for asymmetric key-pair generation, plus an optional
 * P11Attribute. A static table filled at class load holds one object per name. getInstance reuses
 * that object, overwriting its key size and clearing its P11Attribute on every call. Any later
 * getInstance for the same name, from any thread, therefore changes what an earlier caller holds.
 */
package cn.com.belnovio.pki.crypto.params;

import cn.com.belnovio.pki.crypto.P11Attribute;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

/**
 * 生成非对称密钥对参数
 * 
 */
public class GeneratorKeyPairParams implements CryptoParams
{
	public final static String DSA_KEY = "DSA";
	/**
	 * 非对称密钥算法
	 */
	public final static String RSA_KEY = "RSA";
	public final static String SM2_KEY="SM2";
	public final static String ECDSA_KEY = "ECDSA";
	public final static String ECIES_KEY = "ECIES";
	public final static String ECDH_KEY = "ECDH";
	public final static String ECDHC_KEY = "ECDHC";
	public final static String DH_KEY = "DH";
	public final static String GOST3410_KEY = "GOST3410";
	public final static String ElGamal_KEY = "ElGamal";

	/**
	 * Ten exact, case-sensitive keys, e.g. ElGamal is found but ELGAMAL is not.
	 */
	private static Hashtable algorithms = new Hashtable();

	static
	{
		algorithms.put(DSA_KEY, new GeneratorKeyPairParams(DSA_KEY));
		algorithms.put(RSA_KEY, new GeneratorKeyPairParams(RSA_KEY));
		algorithms.put(ECDSA_KEY, new GeneratorKeyPairParams(ECDSA_KEY));
		algorithms.put(ECIES_KEY, new GeneratorKeyPairParams(ECIES_KEY));
		algorithms.put(ECDH_KEY, new GeneratorKeyPairParams(ECDH_KEY));
		algorithms.put(ECDHC_KEY, new GeneratorKeyPairParams(ECDHC_KEY));
		algorithms.put(DH_KEY, new GeneratorKeyPairParams(DH_KEY));
		algorithms.put(GOST3410_KEY, new GeneratorKeyPairParams(GOST3410_KEY));
		algorithms.put(ElGamal_KEY, new GeneratorKeyPairParams(ElGamal_KEY));
		algorithms.put(SM2_KEY, new GeneratorKeyPairParams(SM2_KEY));
	}

	public static GeneratorKeyPairParams getInstance(String algorithm,
			int keySize) throws NoSuchAlgorithmException
	{
		if (algorithms.containsKey(algorithm))
		{
			GeneratorKeyPairParams params = (GeneratorKeyPairParams) (algorithms
					.get(algorithm));
			// Example: getInstance("SM2", 256) followed by getInstance("SM2", 512) leaves both
			// callers holding one object with key size 512.
			params.setKeySize(keySize);
			// A P11Attribute set by one caller never carries into the next getInstance, so it must
			// be set again after each call if needed.
			params.p11Attribute = null;
			return params;
		}
		throw new NoSuchAlgorithmException("No such algorethm [" + algorithm
				+ "] in generate key params. ");
	}

	private GeneratorKeyPairParams(String algorithm)
	{
		this.algorithm = algorithm;
	}

	private String algorithm;

	private int keySize;


	@Override
	public String getAlgorithm()
	{
		return this.algorithm;
	}

	@Override
	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public int getKeySize()
	{
		return keySize;
	}

	public void setKeySize(int keySize)
	{
		this.keySize = keySize;
	}

	private P11Attribute p11Attribute = null;

	public P11Attribute getP11Attribute()
	{
		return p11Attribute;
	}

	public void setP11Attribute(P11Attribute attribute)
	{
		p11Attribute = attribute;
	}


}
