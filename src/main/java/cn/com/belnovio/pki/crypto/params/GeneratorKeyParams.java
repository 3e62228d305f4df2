/*
 * Supplies the algorithm name and key size for symmetric key generation, read by
 * SMSoftCryptoToken.generatorKey. Twelve names are registered once at class load, with one shared
 * object each. getInstance writes the requested size into that object and returns it. The size any
 * holder sees is therefore the one from the latest call for that name.
 */
package cn.com.belnovio.pki.crypto.params;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

/**
 * 生成对称密钥参数
 * 
 */
public class GeneratorKeyParams implements CryptoParams
{
	public final static String MASTER_KEY = "MASTER";

	public final static String DES_KEY = "DES";
    public final static String AES_KEY = "AES";
	public final static String DESEDE_KEY = "DESEDE";
	public final static String SKIPJACK_KEY = "SKIPJACK";
	public final static String BLOWFISH_KEY = "Blowfish";
	public final static String RC2_KEY = "RC2";
	public final static String RC4_KEY = "RC4";
	public final static String RC5_KEY = "RC5";
	public final static String RC564_KEY = "RC5-64";
	public final static String RC6_KEY = "RC6";
	public final static String GOST28147_KEY = "GOST28147";

	/**
	 * Keys match exactly: Blowfish is found and BLOWFISH is not, and RC5-64 keeps its hyphen.
	 */
	private static Hashtable algorithms = new Hashtable();

	static
	{
		algorithms.put(MASTER_KEY, new GeneratorKeyParams(MASTER_KEY));
		algorithms.put(DES_KEY, new GeneratorKeyParams(DES_KEY));
        algorithms.put(AES_KEY, new GeneratorKeyParams(AES_KEY));
		algorithms.put(DESEDE_KEY, new GeneratorKeyParams(DESEDE_KEY));
		algorithms.put(SKIPJACK_KEY, new GeneratorKeyParams(SKIPJACK_KEY));
		algorithms.put(BLOWFISH_KEY, new GeneratorKeyParams(BLOWFISH_KEY));
		algorithms.put(RC2_KEY, new GeneratorKeyParams(RC2_KEY));
		algorithms.put(RC4_KEY, new GeneratorKeyParams(RC4_KEY));
		algorithms.put(RC5_KEY, new GeneratorKeyParams(RC5_KEY));
		algorithms.put(RC564_KEY, new GeneratorKeyParams(RC564_KEY));
		algorithms.put(RC6_KEY, new GeneratorKeyParams(RC6_KEY));
		algorithms.put(GOST28147_KEY, new GeneratorKeyParams(GOST28147_KEY));
	}

	public static GeneratorKeyParams getInstance(String algorithm, int keySize)
			throws NoSuchAlgorithmException
	{
		if (algorithms.containsKey(algorithm))
		{
			GeneratorKeyParams params = (GeneratorKeyParams) (algorithms
					.get(algorithm));
			// The size is stored as given, with no range check. Example: getInstance("AES", 100)
			// succeeds here, and validation is left to KeyGenerator.init in generatorKey.
			params.setKeySize(keySize);
			return params;
		}
		throw new NoSuchAlgorithmException("No such algorethm [" + algorithm
				+ "] in generate key params. ");
	}

	private GeneratorKeyParams(String algorithm)
	{
		this.algorithm = algorithm;
	}

	String algorithm;

	/**
	 * Bits, as passed to KeyGenerator.init(int).
	 */
	int keySize;


	@Override
	public String getAlgorithm()
	{
		return algorithm;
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


}
