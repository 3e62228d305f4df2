/*
 * Implements CryptoToken in software on the JCA: each call looks up an engine (Mac, KeyGenerator,
 * KeyPairGenerator, Signature, MessageDigest or Cipher) by the algorithm name in its params
 * object, initialises it from that object and runs it once over the input. All engines except the
 * signing one are requested from the provider named by SOFT_PROVDER, which must already be
 * registered, as CryptoTokenManager does before creating this class. encrypt and decrypt share
 * doCipher, which chooses how to initialise the cipher from substrings of the transformation name.
 * Most checked JCA exceptions come back as PKICryptoException, and no state is kept between calls.
 */
package cn.com.belnovio.pki.crypto;

import cn.com.belnovio.pki.crypto.param.CBCParam;
import cn.com.belnovio.pki.crypto.param.PBEParam;
import cn.com.belnovio.pki.crypto.params.CipherParams;
import cn.com.belnovio.pki.crypto.params.DigestParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyParams;
import cn.com.belnovio.pki.crypto.params.MACParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * 基于软件加密方式的加密工具类实现
 *
 */
public class BCSoftCryptoToken implements CryptoToken {

	/* (non-Javadoc)
	 * @see cn.com.belnovio.pki.crypto.CryptoToken#mac(byte[], cn.com.belnovio.pki.crypto.params.MACParams)
	 */
	@Override
	public byte[] mac(byte[] source, MACParams params)
			throws PKICryptoException {
		// A missing algorithm, a missing BC provider or a rejected key throws PKICryptoException.
		Mac mac;
		try {
			// params.getAlgorithm() must be a Mac name the provider knows, such as HmacSHA256, and
			// the key from the same params must suit it.
			mac = Mac.getInstance(params.getAlgorithm(),SOFT_PROVDER);
			mac.init(params.getKey());
			mac.update(source);
			// The tag length is fixed by the algorithm, e.g. 32 bytes for HmacSHA256.
			return mac.doFinal();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new PKICryptoException("The algorithm ["+params.getAlgorithm()+"] is not found.",e);
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			throw new PKICryptoException("The provider ["+SOFT_PROVDER+"] is not found.",e);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw new PKICryptoException("The key is invalid.",e);
		}
	}

	/* (non-Javadoc)
	 * @see cn.com.belnovio.pki.crypto.CryptoToken#verifyMac(byte[], byte[], cn.com.belnovio.pki.crypto.params.MACParams)
	 */
	@Override
	public boolean verifyMac(byte[] source, byte[] macdata, MACParams params)
			throws PKICryptoException {
		// A missing provider or a rejected key throws PKICryptoException; only a MAC that does not
		// match returns false.
		Mac mac;
		try {
			mac = Mac.getInstance(params.getAlgorithm(),SOFT_PROVDER);
			mac.init(params.getKey());
			mac.update(source);
			// The tag is recomputed from source with the same key and algorithm, then compared
			// with the supplied one.
			byte[] tmpMac = mac.doFinal();
			// isEqual compares the whole arrays instead of stopping at the first differing byte.
			return MessageDigest.isEqual(tmpMac, macdata);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new PKICryptoException("The algorithm ["+params.getAlgorithm()+"] is not found.",e);
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			throw new PKICryptoException("The provider ["+SOFT_PROVDER+"] is not found.",e);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw new PKICryptoException("The key is invalid.",e);
		}
	}

	/* (non-Javadoc)
	 * @see cn.com.belnovio.pki.crypto.CryptoToken#generatorKey(cn.com.belnovio.pki.crypto.params.GeneratorKeyParams)
	 */
	@Override
	public SecretKey generatorKey(GeneratorKeyParams params)
			throws PKICryptoException {
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance(params.getAlgorithm(),SOFT_PROVDER); 
			// The size must suit the algorithm, e.g. 128, 192 or 256 for AES; an unsupported size
			// raises the unchecked InvalidParameterException, which passes through unwrapped.
			keyGen.init(params.getKeySize());
			return keyGen.generateKey();
		} catch (NoSuchAlgorithmException e) {
			throw new PKICryptoException("The algorithm ["+params.getAlgorithm()+"] is not found.",e);
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			throw new PKICryptoException("The key is invalid.",e);
		}
	}

	/* (non-Javadoc)
	 * @see cn.com.belnovio.pki.crypto.CryptoToken#generatorKeyPair(cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams)
	 */
	@Override
	public KeyPair generatorKeyPair(GeneratorKeyPairParams params)
			throws PKICryptoException {
		try {
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(params.getAlgorithm(),SOFT_PROVDER);
			// As with generatorKey, the size must suit the algorithm, e.g. 2048 for RSA, or
			// InvalidParameterException passes through unwrapped.
			keyPairGen.initialize(params.getKeySize()); 
			return keyPairGen.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new PKICryptoException("The algorithm ["+params.getAlgorithm()+"] is not found.",e);
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see cn.com.belnovio.pki.crypto.CryptoToken#sign(cn.com.belnovio.pki.crypto.params.SignParams, byte[])
	 */
	@Override
	public byte[] sign(SignParams params,byte[] source) throws PKICryptoException {
		try {
			// No provider is named here, so the first registered provider that supports the
			// algorithm serves the signature.
			Signature sign = Signature.getInstance(params.getAlgorithm());
			sign.initSign(params.getPrivateKey());
			sign.update(source);  
			return sign.sign();
		} catch (SignatureException e2) {
			throw new PKICryptoException("signature failed.",e2);
		} catch (NoSuchAlgorithmException e) {
			throw new PKICryptoException("The algorithm ["+params.getAlgorithm()+"] is not found.",e);
		} catch (InvalidKeyException e) {
			throw new PKICryptoException("The key ["+params.getPrivateKey()+"] is invalid.",e);
		}
	}

	/* (non-Javadoc)
	 * @see cn.com.belnovio.pki.crypto.CryptoToken#verifySign(cn.com.belnovio.pki.crypto.params.VerifySignParams, byte[], byte[])
	 */
	@Override
	public boolean verifySign(VerifySignParams params,byte[] source, byte[] signData)
			throws PKICryptoException {
		try {
			Signature sign = Signature.getInstance(params.getAlgorithm(),SOFT_PROVDER);
			// source must be exactly the bytes that were signed, and the public key must belong to
			// the signing private key.
			sign.initVerify(params.getPublicKey());  
			sign.update(source);
			// A well-formed signature that does not match returns false; signature bytes that
			// cannot be decoded may instead raise SignatureException, wrapped below.
			return sign.verify(signData);
		} catch (SignatureException e2) {
			throw new PKICryptoException("signature failed.",e2);
		} catch (NoSuchAlgorithmException e) {
			throw new PKICryptoException("The algorithm ["+params.getAlgorithm()+"] is not found.",e);
		} catch (InvalidKeyException e) {
			throw new PKICryptoException("The key is invalid.",e);
		} catch (NoSuchProviderException e) {
			throw new PKICryptoException("The key is invalid.",e);
		}
	}
	
	/* (non-Javadoc)
	 * @see cn.com.belnovio.pki.crypto.CryptoToken#digest(byte[], cn.com.belnovio.pki.crypto.params.DigestParams)
	 */
	@Override
	public byte[] digest(byte[] source,DigestParams params)
			throws PKICryptoException {
		MessageDigest md;
		try {
			// The whole input is hashed in one update, so the result is the same as hashing it in
			// pieces.
			md = MessageDigest.getInstance(params.getAlgorithm(),SOFT_PROVDER);
			md.update(source);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new PKICryptoException("The algorithm ["+params.getAlgorithm()+"] is not found.",e);
		} catch (NoSuchProviderException e) {
			throw new PKICryptoException(e);
		}
	}
	
	@Override
	public byte[] encrypt(CipherParams params,byte[] sourceData) throws PKICryptoException{
		return doCipher(params,true,sourceData);
	}

	@Override
	public byte[] decrypt(CipherParams params,byte[] secretData) throws PKICryptoException{
		return doCipher(params,false,secretData);		
	}

	private byte[] doCipher(CipherParams params,boolean isEncrypt,byte[] data)throws PKICryptoException{	
		// The key's own algorithm name is used only in the not-found message below.
		String mType = params.getKey().getAlgorithm();
		try{
			// params.getAlgorithm() is the full transformation, e.g. AES/CBC/PKCS5Padding, and
			// also drives the branch choice below.
			Cipher cipher = Cipher.getInstance(params.getAlgorithm(),SOFT_PROVDER);
	        int cipherMode = 0;
	        if( isEncrypt ){
	        	cipherMode = Cipher.ENCRYPT_MODE;
	        }else{
	        	cipherMode = Cipher.DECRYPT_MODE;
	        }
	   
	        String paramType = params.getAlgorithm();	         
	        // The checks run in this order and match case-sensitive substrings, so a name holding
	        // both, e.g. PBEWITHSHAAND3-KEYTRIPLEDES-CBC, takes the PBE branch and needs a
	        // PBEParam.
	        if (paramType.indexOf("PBE")!=-1){
	            // getParam() must hold a PBEParam here and a CBCParam in the next branch, or the
	            // cast throws ClassCastException.
	            PBEParam pbeParam = (PBEParam) params.getParam();
	            if (pbeParam == null){
	            	throw new PKICryptoException("PBE参数为空");
	            }
	            // Salt and iteration count must be the same for encryption and decryption or the
	            // derived key differs.
	            PBEParameterSpec pbeSpec = new PBEParameterSpec(pbeParam.getSalt(), pbeParam.getIterations());
	            cipher.init(cipherMode,params.getKey(),pbeSpec);
	        } else if (paramType.indexOf("CBC")!=-1){
	            CBCParam cbcParam = (CBCParam) params.getParam();
	            if (cbcParam == null){
	            	throw new PKICryptoException("CBC参数为空");
	            }
	            // The IV length must match the block size, e.g. 16 bytes for AES or 8 for DES, and
	            // decryption needs the IV used to encrypt.
	            IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());
	            cipher.init(cipherMode, params.getKey(), iv);
	        } else if(paramType.indexOf("IES")!=-1){
	        	// IES ciphers take their parameter spec ready-made from params.
	        	cipher.init(cipherMode, params.getKey(),params.getAlgorithmParameterSpec());  	       
	        } else {	
	            // Names without PBE, CBC or IES, such as AES/ECB/PKCS5Padding, are initialised
	            // with the key alone.
	            cipher.init(cipherMode, params.getKey());
	        }
	        // The whole input is processed in one pass; on decrypt, a wrong key or corrupt data
	        // usually shows up as BadPaddingException.
	        return cipher.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new PKICryptoException("The algorithm ["+mType+"] is not found.",e);
		} catch (NoSuchProviderException e) {
			throw new PKICryptoException(e);
		} catch (NoSuchPaddingException e) {
			throw new PKICryptoException(e);
		} catch (InvalidKeyException e) {
			throw new PKICryptoException(e);
		} catch (IllegalBlockSizeException e) {
			throw new PKICryptoException(e);
		} catch (BadPaddingException e) {
			throw new PKICryptoException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKICryptoException(e);
		}
	}

}
