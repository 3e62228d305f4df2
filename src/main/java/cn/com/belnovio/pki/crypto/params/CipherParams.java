/*
 * Holds what SMSoftCryptoToken.doCipher reads: a cipher name, a key, an optional
 * AlgorithmParameterSpec and an untyped extra param. Names are kept in a static Hashtable filled
 * once at class load. getInstance(String) hands out the shared entry, while getInstance(String,
 * Key) copies only the name into a new object. The name decides which other fields the cipher
 * reads: CBC names need a CBCParam set via setParam, and IES names need the spec.
 */
package cn.com.belnovio.pki.crypto.params;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

/**
 * Cipher algorithm name plus key and optional parameters for encrypt and decrypt. Instances come
 * only from the registry below, one per name, or, with a key, as a new instance of that name.
 */
public class CipherParams implements CryptoParams
{
	public static final String CIPHER_DES="DES";
	public static final String CIPHER_DESEDE="DESEDE";
    public static final String CIPHER_AES="AES";
    
    public static final String CIPHER_RC4 = "RC4";
    
    public static final String CIPHER_RSA_PKCS="RSA/ECB/PKCS1Padding";
    public static final String CIPHER_SM2_PKCS="SM2/ECB/PKCS1Padding";
	public static final String CIPHER_SM1_ECB_PKCS="SM1/ECB/PKCS1Padding";
	
	public static final String CIPHER_RSA = "RSA";
	public static final String CIPHER_ECIES="ECIES";
	public static final String CIPHER_SM2="SM2";
	
	public static final String CIPHER_DESEDE_ECB="DESede/ECB/PKCS7Padding";
	public static final String CIPHER_DESEDE_CBC="DESede/CBC/PKCS7Padding";

	/**
	 * Keys are exact, case-sensitive names. DESede/CBC/PKCS7Padding is found but
	 * DESEDE/CBC/PKCS7Padding is not, and the plain DESEDE is a separate entry.
	 */
	private static Hashtable algorithms = new Hashtable();


	static
	{
		algorithms.put(CIPHER_ECIES, new CipherParams(CIPHER_ECIES));
        algorithms.put(CIPHER_DES, new CipherParams(CIPHER_DES));
        algorithms.put(CIPHER_DESEDE, new CipherParams(CIPHER_DESEDE));
		algorithms.put(CIPHER_DESEDE_ECB, new CipherParams(CIPHER_DESEDE_ECB));
		algorithms.put(CIPHER_DESEDE_CBC, new CipherParams(CIPHER_DESEDE_CBC));
		algorithms.put(CIPHER_AES, new CipherParams(CIPHER_AES));
		algorithms.put(CIPHER_RC4, new CipherParams(CIPHER_RC4));
		algorithms.put(CIPHER_RSA_PKCS, new CipherParams(CIPHER_RSA_PKCS));
		algorithms.put(CIPHER_SM2_PKCS, new CipherParams(CIPHER_SM2_PKCS));
		algorithms.put(CIPHER_RSA, new CipherParams(CIPHER_RSA));
        algorithms.put(CIPHER_SM2, new CipherParams(CIPHER_SM2));
		algorithms.put(CIPHER_SM1_ECB_PKCS, new CipherParams(CIPHER_SM1_ECB_PKCS));
	}

	/**
	 * Returns the shared registry object itself, so setKey, setParam or setAlgorithm on it changes
	 * it for every caller of that name.
	 */
	public static CipherParams getInstance(String algorithm)
			throws NoSuchAlgorithmException
	{
		if (algorithms.containsKey(algorithm))
		{
			return (CipherParams) (algorithms.get(algorithm));
		}
		throw new NoSuchAlgorithmException("No such algorethm ["
				+ algorithm + "] in signature params. ");
	}

	/**
	 * Sets the key on a new instance of the registered name, so other holders keep their keys; a
	 * null key throws.
	 */
	public static CipherParams getInstance(String algorithm, Key key)
			throws NoSuchAlgorithmException
	{
		// The registry lookup runs first, so an unknown name throws NoSuchAlgorithmException
		// before the key is checked.
		CipherParams cipher =  new CipherParams(CipherParams.getInstance(algorithm).getAlgorithm());
		if (key == null)
			throw new NullPointerException(" The signature key is " + key);
		cipher.setKey(key);
		return cipher;
	}

	String algorithm;

	Key key;
    
    private CipherParams(String algorithm) {
        this.algorithm=algorithm;
    }
	
	@Override
	public String getAlgorithm()
	{
		return algorithm;
	}

	@Override
	public void setAlgorithm(String algorithm)
	{
		this.algorithm=algorithm;
	}

	public Key getKey()
	{
		return key;
	}

	public void setKey(Key key)
	{
		this.key = key;
	}
    /**
     * Read by doCipher only for names containing IES, such as ECIES.
     */
    AlgorithmParameterSpec algorithmParameterSpec=null;

    public AlgorithmParameterSpec getAlgorithmParameterSpec() {
        return algorithmParameterSpec;
    }

    public void setAlgorithmParameterSpec(AlgorithmParameterSpec algorithmParameterSpec) {
        this.algorithmParameterSpec = algorithmParameterSpec;
    }
    
    /**
     * Holds a CBCParam for CBC names or a PBEParam for PBE names. doCipher casts it based on the
     * name, so its type must match.
     */
    private Object param;

	public Object getParam() {
		return param;
	}

	public void setParam(Object para) {
		this.param = para;
	}
	
}
