package cn.com.belnovio.pki.crypto.params;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Hashtable;

/**
 * Create sign param object. Creates a signature algorithm object with an algorithm string and a private key.
 * The instances without a key are shared per algorithm; getInstance with a private key gives a new
 * instance that holds that key.
 */
public class SignParams implements CryptoParams{
	
	/**
	 * MD2 hash and RSA signature algorithm string constant.
	 */
	public static final String SIGN_MD2_RSA	= "MD2WithRSAEncryption";
	
	/**
	 * MD4 hash and RSA signature algorithm string constant.
	 */
	public static final String SIGN_MD4_RSA	= "MD4WithRSAEncryption";
	
	/**
	 * MD5 hash and RSA signature algorithm string constant.
	 */
	public static final String SIGN_MD5_RSA	= "MD5WithRSAEncryption";
	
	/**
	 * SHA1 hash and RSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA1_RSA	= "SHA1WithRSAEncryption";
	
	/**
	 * SHA224 hash and RSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA224_RSA	= "SHA224WithRSAEncryption";
	
	/**
	 * SHA256 hash and RSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA256_RSA	= "SHA256WithRSAEncryption";
	/**
	 * SHA384 hash and RSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA384_RSA	= "SHA384WithRSAEncryption";
	
	/**
	 * SHA512 hash and RSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA512_RSA	= "SHA512WithRSAEncryption";
	
	
	/**
	 * SM3 hash and SM2 signature algorithm string constant.
	 */
	public static final String SIGN_SM3_SM2		= "SM3WithSM2";

	/**
	 * RIPEMD160 hash and RSA signature algorithm string constant.
	 */
	public static final String SIGN_RIPEMD160_RSA	= "RIPEMD160WithRSAEncryption";
	

	/**
	 * RIPEMD128 hash and RSA signature algorithm string constant.
	 */
	public static final String SIGN_RIPEMD128_RSA	= "RIPEMD128WithRSAEncryption";
	
	/**
	 * RIPEMD256 hash and RSA signature algorithm string constant.
	 */
	public static final String SIGN_RIPEMD256_RSA	= "RIPEMD256WithRSAEncryption";
	/**
	 * SHA1 hash and DSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA1_DSA	= "SHA1WithDSA";
	
	/**
	 * SHA224 hash and DSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA224_DSA	= "SHA224WithDSA";
	
	/**
	 * SHA256 hash and DSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA256_DSA	= "SHA256WithDSA";
	
	/**
	 * SHA384 hash and DSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA384_DSA	= "SHA384WithDSA";
	
	/**
	 * SHA512 hash and DSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA512_DSA	= "SHA512WithDSA";
	
	/**
	 *  SHA1 hash and ECDSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA1_ECDSA	= "SHA1WITHECDSA";
	
	/**
	 * SHA224 hash and ECDSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA224_ECDSA	= "SHA224WithECDSA";
	
	
	/**
	 * SHA256 hash and ECDSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA256_ECDSA	= "SHA256WithECDSA";
	
	/**
	 * SHA384 hash and ECDSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA384_ECDSA	= "SHA384WithECDSA";
	
	/**
	 * SHA512 hash and ECDSA signature algorithm string constant.
	 */
	public static final String SIGN_SHA512_ECDSA	= "SHA512WithECDSA";
	
	/**
	 * Maps each exact algorithm string to its one shared instance. Lookups use String equality, so
	 * they are case-sensitive: SIGN_SHA1_ECDSA must be passed as "SHA1WITHECDSA", and
	 * "SHA1WithECDSA" is not found.
	 */
	private static Hashtable algorithms = new Hashtable();
	
	static{
		// Each entry uses the same string as its key and as the instance's algorithm. Only this
		// block fills the table, so it never grows after class loading.
		algorithms.put(SIGN_MD2_RSA,new SignParams(SIGN_MD2_RSA));
		algorithms.put(SIGN_MD4_RSA,new SignParams(SIGN_MD4_RSA));
		algorithms.put(SIGN_MD5_RSA,new SignParams(SIGN_MD5_RSA));
		algorithms.put(SIGN_SHA1_RSA,new SignParams(SIGN_SHA1_RSA));
		algorithms.put(SIGN_SHA224_RSA,new SignParams(SIGN_SHA224_RSA));
		algorithms.put(SIGN_SHA256_RSA,new SignParams(SIGN_SHA256_RSA));
		algorithms.put(SIGN_SHA384_RSA,new SignParams(SIGN_SHA384_RSA));
		algorithms.put(SIGN_SHA512_RSA,new SignParams(SIGN_SHA512_RSA));
		algorithms.put(SIGN_SM3_SM2,new SignParams(SIGN_SM3_SM2));
		algorithms.put(SIGN_RIPEMD160_RSA,new SignParams(SIGN_RIPEMD160_RSA));
		algorithms.put(SIGN_RIPEMD128_RSA,new SignParams(SIGN_RIPEMD128_RSA));
		algorithms.put(SIGN_RIPEMD256_RSA,new SignParams(SIGN_RIPEMD256_RSA));
		algorithms.put(SIGN_SHA1_DSA,new SignParams(SIGN_SHA1_DSA));
		algorithms.put(SIGN_SHA224_DSA,new SignParams(SIGN_SHA224_DSA));
		algorithms.put(SIGN_SHA256_DSA,new SignParams(SIGN_SHA256_DSA));
		algorithms.put(SIGN_SHA384_DSA,new SignParams(SIGN_SHA384_DSA));
		algorithms.put(SIGN_SHA512_DSA,new SignParams(SIGN_SHA512_DSA));
		algorithms.put(SIGN_SHA1_ECDSA,new SignParams(SIGN_SHA1_ECDSA));
		algorithms.put(SIGN_SHA224_ECDSA,new SignParams(SIGN_SHA224_ECDSA));
		algorithms.put(SIGN_SHA256_ECDSA,new SignParams(SIGN_SHA256_ECDSA));
		algorithms.put(SIGN_SHA384_ECDSA,new SignParams(SIGN_SHA384_ECDSA));
		algorithms.put(SIGN_SHA512_ECDSA,new SignParams(SIGN_SHA512_ECDSA));
	}
	
	/**
	 * Get sign params instance with a string of algorithm . The string can be one of blow constants:
	 * SIGN_MD2_RSA
	 * SIGN_MD4_RSA
	 * SIGN_MD5_RSA
	 * SIGN_SHA1_RSA
	 * SIGN_SHA224_RSA
	 * SIGN_SHA256_RSA
	 * SIGN_SHA384_RSA
	 * SIGN_SHA512_RSA
	 * SIGN_SM3_SM2
	 * SIGN_RIPEMD160_RSA
	 * SIGN_RIPEMD128_RSA
	 * SIGN_RIPEMD256_RSA
	 * SIGN_SHA1_DSA
	 * SIGN_SHA224_DSA
	 * SIGN_SHA256_DSA
	 * SIGN_SHA384_DSA
	 * SIGN_SHA512_DSA
	 * SIGN_SHA1_ECDSA
	 * SIGN_SHA224_ECDSA
	 * SIGN_SHA256_ECDSA
	 * SIGN_SHA384_ECDSA
	 * SIGN_SHA512_ECDSA
	 * 
	 * @param algorithm - the algorithm spec .
	 * @return SignParams.
	 * @throws NoSuchAlgorithmException
	 */
	public static SignParams getInstance(String algorithm) throws NoSuchAlgorithmException{
		// A null algorithm makes Hashtable.containsKey throw NullPointerException before this
		// check can report NoSuchAlgorithmException.
		if (!algorithms.containsKey(algorithm)){
			throw new NoSuchAlgorithmException("No such algorethm [" + algorithm + "] in signature params. ");
		}
		// Returns the shared instance, not a copy. Every caller asking for the same algorithm gets
		// the same object.
		return (SignParams)algorithms.get(algorithm);
		
	}
	
	/**
	 * Get sign params instance with a string of algorithm and a private key object. The string can be one of blow
	 * constants:
	 * SIGN_MD2_RSA
	 * SIGN_MD4_RSA
	 * SIGN_MD5_RSA
	 * SIGN_SHA1_RSA
	 * SIGN_SHA224_RSA
	 * SIGN_SHA256_RSA
	 * SIGN_SHA384_RSA
	 * SIGN_SHA512_RSA
	 * SIGN_SM3_SM2
	 * SIGN_RIPEMD160_RSA
	 * SIGN_RIPEMD128_RSA
	 * SIGN_RIPEMD256_RSA
	 * SIGN_SHA1_DSA
	 * SIGN_SHA224_DSA
	 * SIGN_SHA256_DSA
	 * SIGN_SHA384_DSA
	 * SIGN_SHA512_DSA
	 * SIGN_SHA1_ECDSA
	 * SIGN_SHA224_ECDSA
	 * SIGN_SHA256_ECDSA
	 * SIGN_SHA384_ECDSA
	 * SIGN_SHA512_ECDSA
	 * 
	 * The private key must not be null .
	 * 
	 * @param algorithm - the algorithm spec .
	 * @param privateKey - the private key .
	 * @return SignParams.
	 * @throws NoSuchAlgorithmException
	 */
	public static SignParams getInstance(String algorithm, PrivateKey privateKey ) throws NoSuchAlgorithmException{
		// The algorithm is checked first, so an unknown algorithm with a null key throws
		// NoSuchAlgorithmException, not NullPointerException.
		SignParams sign =  new SignParams(getInstance(algorithm).getAlgorithm());
		// A null key is rejected before anything is assigned. The message then reads "...key is null".
		if (privateKey == null){
			throw new NullPointerException(" The signature key is " + privateKey );
		}
		// The key goes on a new instance of its own, so the shared instance and every earlier
		// holder of this algorithm's params keep their keys.
		sign.setPrivateKey(privateKey);
		return sign;
		
	}
	
	/**
	 * Null until a key is set through getInstance or setPrivateKey.
	 */
	PrivateKey privateKey ;
	
	String algorithm ;

	/**
	 * Private, so callers get instances only through getInstance.
	 */
	private SignParams(String algorithm){
		this.algorithm  = algorithm;
	}
	
	/**
	 * Returns the algorithm
	 * @return the algorithm
	 */
	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * Sets the algorithm
	 * @param algorithm the algorithm to set
	 */
	@Override
	public void setAlgorithm(String algorithm) {
		// On a shared instance this changes it for every holder, while the table key stays the
		// original string. Later lookups by the old name return an object reporting the new name.
		this.algorithm = algorithm;
	}

	
	/**
	 * Returns the privateKey
	 * @return the privateKey
	 */
	public PrivateKey getPrivateKey() {
		// Fails fast with NullPointerException instead of returning null when no key has been set.
		if (this.privateKey==null){
			throw new NullPointerException( " The signature private key is " + privateKey );
		}
		return privateKey;
	}

	/**
	 * Sets the privateKey
	 * @param privateKey the privateKey to set
	 */
	public void setPrivateKey(PrivateKey privateKey) {
		// Accepts null, unlike getInstance. After that, getPrivateKey throws until a key is set
		// again.
		this.privateKey = privateKey;
	}
	
}
