/*
 * Runs each CryptoToken operation by asking the JCA for an engine from the provider named
 * HARD_PROVDER, the name PKCS11Provider gives itself, and running it in one shot over the whole
 * input. Each call makes a fresh engine, so the class holds no state and calls do not depend on
 * each other. Any GeneralSecurityException, including an unknown algorithm or a provider that is
 * not installed, is wrapped in PKICryptoException. encrypt and decrypt share doCipher, which picks
 * the cipher parameters from the algorithm name.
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

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * 基于PKCS#11硬件设备的加密工具类实现
 * Every operation runs on the provider HARD_PROVDER, so keys are made and used on the device.
 */
public class HardCryptoToken implements CryptoToken {

	@Override
	public byte[] mac(byte[] source, MACParams params) throws PKICryptoException {
		try {
			Mac mac = Mac.getInstance(params.getAlgorithm(), HARD_PROVDER);
			// The MAC is keyed with the CipherParams-style key alone; no algorithm parameters are
			// passed.
			mac.init(params.getKey());
			return mac.doFinal(source);
		} catch (GeneralSecurityException e) {
			throw new PKICryptoException("The mac [" + params.getAlgorithm() + "] failed.", e);
		}
	}

	@Override
	public boolean verifyMac(byte[] source, byte[] macdata, MACParams params) throws PKICryptoException {
		// Recomputes the MAC with the same parameters and compares whole arrays with the given
		// value; a value of different length gives false.
		return MessageDigest.isEqual(mac(source, params), macdata);
	}

	@Override
	public SecretKey generatorKey(GeneratorKeyParams params) throws PKICryptoException {
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance(params.getAlgorithm(), HARD_PROVDER);
			// Only the key size is set; no SecureRandom is passed.
			keyGen.init(params.getKeySize());
			return keyGen.generateKey();
		} catch (GeneralSecurityException e) {
			throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
		}
	}

	@Override
	public KeyPair generatorKeyPair(GeneratorKeyPairParams params) throws PKICryptoException {
		try {
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(params.getAlgorithm(), HARD_PROVDER);
			// Only the key size is set; no SecureRandom is passed.
			keyPairGen.initialize(params.getKeySize());
			return keyPairGen.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
		}
	}

	@Override
	public byte[] sign(SignParams params, byte[] source) throws PKICryptoException {
		try {
			Signature sign = Signature.getInstance(params.getAlgorithm(), HARD_PROVDER);
			// The private key must be one the HARD_PROVDER signature engine accepts.
			sign.initSign(params.getPrivateKey());
			sign.update(source);
			return sign.sign();
		} catch (GeneralSecurityException e) {
			throw new PKICryptoException("signature failed.", e);
		}
	}

	@Override
	public boolean verifySign(VerifySignParams params, byte[] source, byte[] signData) throws PKICryptoException {
		try {
			Signature sign = Signature.getInstance(params.getAlgorithm(), HARD_PROVDER);
			sign.initVerify(params.getPublicKey());
			sign.update(source);
			return sign.verify(signData);
		} catch (GeneralSecurityException e) {
			throw new PKICryptoException("verify signature failed.", e);
		}
	}

	@Override
	public byte[] digest(byte[] source, DigestParams params) throws PKICryptoException {
		try {
			// A new digest engine for each call; the whole source is hashed at once.
			return MessageDigest.getInstance(params.getAlgorithm(), HARD_PROVDER).digest(source);
		} catch (GeneralSecurityException e) {
			throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
		}
	}

	@Override
	public byte[] encrypt(CipherParams params, byte[] sourceData) throws PKICryptoException {
		return doCipher(params, Cipher.ENCRYPT_MODE, sourceData);
	}

	@Override
	public byte[] decrypt(CipherParams params, byte[] secretData) throws PKICryptoException {
		return doCipher(params, Cipher.DECRYPT_MODE, secretData);
	}

	/**
	 * The parameters follow the algorithm name as in BCSoftCryptoToken: PBE, then CBC, then IES.
	 */
	private byte[] doCipher(CipherParams params, int cipherMode, byte[] data) throws PKICryptoException {
		String paramType = params.getAlgorithm();
		try {
			Cipher cipher = Cipher.getInstance(paramType, HARD_PROVDER);
			// The tests are substring matches, case-sensitive and tried in this order. A name
			// containing both, such as "PBEWithSHA256And256BitAES-CBC-BC", takes the PBE branch. A
			// name with lower-case "cbc" falls through to the plain init.
			if (paramType.indexOf("PBE") != -1) {
				// A parameter of another type raises ClassCastException, which is not a
				// GeneralSecurityException and so is not wrapped below.
				PBEParam pbeParam = (PBEParam) params.getParam();
				if (pbeParam == null)
					throw new PKICryptoException("PBE参数为空");
				cipher.init(cipherMode, params.getKey(), new PBEParameterSpec(pbeParam.getSalt(), pbeParam.getIterations()));
			} else if (paramType.indexOf("CBC") != -1) {
				CBCParam cbcParam = (CBCParam) params.getParam();
				if (cbcParam == null)
					throw new PKICryptoException("CBC参数为空");
				cipher.init(cipherMode, params.getKey(), new IvParameterSpec(cbcParam.getIv()));
			} else if (paramType.indexOf("IES") != -1) {
				// IES names take whatever AlgorithmParameterSpec the CipherParams carries.
				cipher.init(cipherMode, params.getKey(), params.getAlgorithmParameterSpec());
			} else {
				// Any other algorithm is initialised with the key alone.
				cipher.init(cipherMode, params.getKey());
			}
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new PKICryptoException(e);
		}
	}
}
