/*
 * Names the HMAC algorithm and key for SMSoftCryptoToken.mac and verifyMac. Eight names are
 * registered at class load with no key. getInstance(String) returns that shared keyless object.
 * getInstance(String, Key) builds a new object with the same name plus the key, which is the form
 * the MAC methods need because they pass getKey to Mac.init.
 */
package cn.com.belnovio.pki.crypto.params;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.crypto.SecretKey;

public class MACParams implements CryptoParams
{
	public static final String HMAC_MD2="HMACMD2";
	public static final String HMAC_MD4="HMACMD4";
	public static final String HMAC_MD5="HMACMD5";
	public static final String HMAC_SHA1="HMACSHA1";
	public static final String HMAC_SHA224="HMACSHA224";
	public static final String HMAC_SHA256="HMACSHA256";
	public static final String HMAC_SHA384="HMACSHA384";
	public static final String HMAC_SHA512="HMACSHA512";
	
	/**
	 * Keys match exactly: HMACSHA256 is found and HmacSHA256 is not, even though JCA lookups
	 * themselves ignore case.
	 */
	private static Hashtable algorithms = new Hashtable();
	
	static{
		algorithms.put(HMAC_MD2,new MACParams(HMAC_MD2));
		algorithms.put(HMAC_MD4,new MACParams(HMAC_MD4));
		algorithms.put(HMAC_MD5,new MACParams(HMAC_MD5));
		algorithms.put(HMAC_SHA1,new MACParams(HMAC_SHA1));
		algorithms.put(HMAC_SHA224,new MACParams(HMAC_SHA224));
		algorithms.put(HMAC_SHA256,new MACParams(HMAC_SHA256));
		algorithms.put(HMAC_SHA384,new MACParams(HMAC_SHA384));
		algorithms.put(HMAC_SHA512,new MACParams(HMAC_SHA512));
	}
	
	public static MACParams getInstance(String algorithm) throws NoSuchAlgorithmException{
		if(algorithms.containsKey(algorithm)){
			return (MACParams)(algorithms.get(algorithm));
		}
		throw new NoSuchAlgorithmException("No such algorethm ["+algorithm+"] in mac params. ");
	}
	
	/**
	 * A null key throws; otherwise the key goes on a new instance of its own, so other holders of
	 * this algorithm keep theirs.
	 */
	public static MACParams getInstance(String algorithm,Key key) throws NoSuchAlgorithmException{
		// The name is resolved through the registry first, so an unknown name throws
		// NoSuchAlgorithmException even when key is null.
		MACParams mac = new MACParams(MACParams.getInstance(algorithm).getAlgorithm());
		if(key==null)
			throw new NullPointerException(" The secret key is "+key);
		mac.setKey(key);
		return mac;
	}
	
	String algorithm;
	/**
	 * Registry entries keep this null unless a caller sets a key on the shared object, which every
	 * later getInstance(String) caller then sees.
	 */
	Key key = null;
	
	
	private MACParams(String algorithm){
		this.algorithm=algorithm;
	}
	 
	private MACParams(String algorithm,SecretKey key){
		this(algorithm);
		this.key=key;
	}
	@Override
	public String getAlgorithm()
	{
		return algorithm;
	}

	@Override
	public void setAlgorithm(String algorithm) {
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
	

}
