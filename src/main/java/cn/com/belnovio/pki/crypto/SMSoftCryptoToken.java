/*
 * Performs MAC, key and key-pair generation, signing, signature verification, hashing and
 * encryption or decryption. Each call looks up a fresh JCA engine by the algorithm name held in
 * the matching params object. Every method creates its engine, initialises it, feeds the whole
 * input in one update and finishes it. The class has no fields, so no state carries from one call
 * to the next. Most lookups ask for the provider named SM_PROVDER, key generation uses
 * SOFT_PROVDER, and signing leaves the choice of provider to the JCA.
 */
package cn.com.belnovio.pki.crypto;

import cn.com.belnovio.pki.crypto.engines.Cipher;
import cn.com.belnovio.pki.crypto.param.CBCParam;
import cn.com.belnovio.pki.crypto.param.PBEParam;
import cn.com.belnovio.pki.crypto.params.CipherParams;
import cn.com.belnovio.pki.crypto.params.DigestParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyParams;
import cn.com.belnovio.pki.crypto.params.MACParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;

import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public class SMSoftCryptoToken implements CryptoToken
{
	public SMSoftCryptoToken()
	{
	}

	/**
	 * 生成指定算法的mac值
	 */
	public byte[] mac(byte[] source, MACParams params) throws PKICryptoException
	{
		try
		{
			// The Mac is looked up only under SM_PROVDER with the name from params, e.g.
			// HMACSHA256. A name that provider lacks ends in the NoSuchAlgorithmException branch.
			Mac mac = Mac.getInstance(params.getAlgorithm(), SM_PROVDER);
			// init must come before update, or the Mac throws IllegalStateException. A key the
			// engine rejects lands in the InvalidKeyException branch.
			mac.init(params.getKey());
			mac.update(source);
			// doFinal returns the tag, whose length is fixed by the algorithm, e.g. 32 bytes for
			// HMACSHA256.
			return mac.doFinal();
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
		} catch (NoSuchProviderException e)
		{
			e.printStackTrace();
			throw new PKICryptoException("The provider [SM] is not found.", e);
		} catch (InvalidKeyException e)
		{
			e.printStackTrace();
			throw new PKICryptoException("The key is invalid.", e);
		}
	}

	/**
	 * 校验mac值
	 */
	public boolean verifyMac(byte[] source, byte[] macdata, MACParams params) throws PKICryptoException
	{
		try
		{
			// Recomputes the tag exactly as mac does, so both calls need the same algorithm, key
			// and source bytes for a match.
			Mac mac = Mac.getInstance(params.getAlgorithm(), SM_PROVDER);
			mac.init(params.getKey());
			mac.update(source);
			byte[] tmpMac = mac.doFinal();
			// MessageDigest.isEqual compares the whole arrays. A macdata of a different length
			// gives false rather than an exception.
			return MessageDigest.isEqual(tmpMac, macdata);
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
		} catch (NoSuchProviderException e)
		{
			e.printStackTrace();
			throw new PKICryptoException("The provider [SM] is not found.", e);
		} catch (InvalidKeyException e)
		{
			e.printStackTrace();
			throw new PKICryptoException("The key is invalid.", e);
		}
	}

	/**
	 * 生成密钥对象
	 */
	public SecretKey generatorKey(GeneratorKeyParams params) throws PKICryptoException
	{
		try
		{
			// Unlike the other lookups this one uses SOFT_PROVDER. Names come from
			// GeneratorKeyParams, e.g. DESEDE or AES.
			KeyGenerator keyGen = KeyGenerator.getInstance(params.getAlgorithm(), SOFT_PROVDER);
			// keySize is in bits, e.g. 128 for AES. The shared GeneratorKeyParams object holds
			// whatever size its most recent getInstance call set.
			keyGen.init(params.getKeySize());
			return keyGen.generateKey();
		} catch (NoSuchAlgorithmException e)
		{
			throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
		} catch (NoSuchProviderException e)
		{
			e.printStackTrace();
			throw new PKICryptoException("The key is invalid.", e);
		}
	}

	/**
	 * 生成公/密钥对象
	 */
	public KeyPair generatorKeyPair(GeneratorKeyPairParams params) throws PKICryptoException
	{

		try
		{
			// The name, e.g. SM2 or RSA, must be registered in GeneratorKeyPairParams and also
			// supported by SM_PROVDER.
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(params.getAlgorithm(), SM_PROVDER);
			keyPairGen.initialize(params.getKeySize());
			return keyPairGen.generateKeyPair();
		} catch (NoSuchAlgorithmException e)
		{
			throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
		} catch (NoSuchProviderException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 签名
	 */
	public byte[] sign(SignParams params, byte[] source) throws PKICryptoException
	{
		try
		{
			// No provider is named here, so the JCA takes the first installed provider offering
			// the algorithm. verifySign, by contrast, asks SM_PROVDER.
			Signature sign = Signature.getInstance(params.getAlgorithm());
			sign.initSign(params.getPrivateKey());
			sign.update(source);
			return sign.sign();
		} catch (SignatureException e)
		{
			throw new PKICryptoException("signature failed.", e);
		} catch (NoSuchAlgorithmException e)
		{
			throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
		} catch (InvalidKeyException e)
		{
			e.printStackTrace();
			throw new PKICryptoException("The key is invalid.", e);
		}
	}

	/**
	 * 验签
	 */
	public boolean verifySign(VerifySignParams params, byte[] source, byte[] signData) throws PKICryptoException
	{
		try
		{

			// The algorithm and key must correspond to those used when signing for verify to
			// return true.
			Signature sign = Signature.getInstance(params.getAlgorithm(), SM_PROVDER);
			sign.initVerify(params.getPublicKey());
			sign.update(source);
			// A well-formed signature that does not match gives false. Malformed signData can
			// instead throw SignatureException, which is wrapped below.
			return sign.verify(signData);
		} catch (SignatureException e)
		{
			throw new PKICryptoException("signature failed.", e);
		} catch (NoSuchAlgorithmException e)
		{
			throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
		} catch (InvalidKeyException e)
		{
			throw new PKICryptoException("The key is invalid.", e);
		} catch (NoSuchProviderException e)
		{
			throw new PKICryptoException("The key is invalid.", e);
		}
	}

	/**
	 * 摘要
	 */
	public byte[] digest(byte[] source, DigestParams params) throws PKICryptoException
	{
		try
		{
			// Names come from DigestParams, e.g. SM3 or SHA256, and must exist under SM_PROVDER.
			MessageDigest md = MessageDigest.getInstance(params.getAlgorithm(), SM_PROVDER);
			md.update(source);
			// Returns the hash of everything passed to update, e.g. 32 bytes for SM3 or SHA256.
			return md.digest();
		} catch (NoSuchAlgorithmException e)
		{
			throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
		} catch (NoSuchProviderException e)
		{
			throw new PKICryptoException(e);
		}
	}

	/**
	 * 加密
	 */
	public byte[] encrypt(CipherParams params, byte[] sourceData) throws PKICryptoException
	{
		return doCipher(params, true, sourceData);
	}

	/**
	 * 解密
	 */
	public byte[] decrypt(CipherParams params, byte[] secretData) throws PKICryptoException
	{
		return doCipher(params, false, secretData);
	}

	/**
	 * Picks how to initialise the engine from substrings of the algorithm name, then processes
	 * data in a single doFinal.
	 */
	private byte[] doCipher(CipherParams params, boolean isEncrypt, byte[] data) throws PKICryptoException
	{
		params.getKey().getAlgorithm();
		try
		{
			// Cipher is the engines class imported above, not javax.crypto.Cipher, which is
			// written out in full only for its mode constants.
			Cipher cipher = Cipher.getInstance(params.getAlgorithm(), SM_PROVDER);
			int mode = 0;
			// mode is always reassigned in one of the two branches, so the initial 0 never reaches
			// init.
			if (isEncrypt)
			{
				mode = javax.crypto.Cipher.ENCRYPT_MODE;
			} else
			{
				mode = javax.crypto.Cipher.DECRYPT_MODE;
			}
			String type = params.getAlgorithm();
			// The order of the checks matters: PBE is tested first, then CBC, then IES, each by
			// case-sensitive substring search. Example: DESede/CBC/PKCS7Padding has no PBE but
			// does contain CBC, so it needs a CBCParam, while AES matches none of the three and
			// gets the plain init.
			if (type.indexOf("PBE") == -1)
			{
				if (type.indexOf("CBC") == -1)
				{
					if (type.indexOf("IES") == -1)
					{
						// Plain path, taken for e.g. DES, RC4, RSA, SM2 or
						// DESede/ECB/PKCS7Padding: only the key and a new SecureRandom are passed.
						cipher.init(mode, params.getKey(), new SecureRandom());
					} else
					{
						// ECIES contains IES and lands here. Its spec is whatever
						// setAlgorithmParameterSpec stored, and it stays null if that was never
						// called.
						cipher.init(mode, params.getKey(), params.getAlgorithmParameterSpec(), new SecureRandom());
					}
				} else
				{
					// getParam must hold a CBCParam. Any other type throws ClassCastException,
					// which none of the catches below wraps.
					CBCParam cbcparam = (CBCParam) params.getParam();
					if (cbcparam == null)
						throw new PKICryptoException("CBC参数为空");
					// The IV length must equal the block size, e.g. 8 bytes for DESede.
					IvParameterSpec iv = new IvParameterSpec(cbcparam.getIv());
					cipher.init(mode, params.getKey(), iv, new SecureRandom());
				}
			} else
			{
				// Same cast rule as the CBC branch, but here the param must be a PBEParam.
				PBEParam pbeparam = (PBEParam) params.getParam();
				if (pbeparam == null)
					throw new PKICryptoException("PBE参数为空");
				PBEParameterSpec pbeSpec = new PBEParameterSpec(pbeparam.getSalt(), pbeparam.getIterations());
				cipher.init(mode, params.getKey(), pbeSpec, new SecureRandom());
			}
			// The whole array is processed in one call. With padding the ciphertext grows, e.g. 16
			// bytes of DESede plaintext with PKCS7 padding become 24.
			return cipher.doFinal(data, 0, data.length);
		} catch (InvalidKeyException e)
		{
			throw new PKICryptoException(e);
		} catch (IllegalBlockSizeException e)
		{
			throw new PKICryptoException(e);
		} catch (InvalidAlgorithmParameterException e)
		{
			throw new PKICryptoException(e);
		} catch (NoSuchAlgorithmException e)
		{
			throw new PKICryptoException(e);
		} catch (NoSuchProviderException e)
		{
			throw new PKICryptoException(e);
		} catch (NoSuchPaddingException e)
		{
			throw new PKICryptoException(e);
		} catch (IllegalArgumentException e)
		{
			throw new PKICryptoException(e);
		} catch (SecurityException e)
		{
			throw new PKICryptoException(e);
		} catch (IllegalAccessException e)
		{
			throw new PKICryptoException(e);
		} catch (InvocationTargetException e)
		{
			throw new PKICryptoException(e);
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw new PKICryptoException(e);
		}
	}
}
