/*
 * Registers under CryptoToken.SM_PROVDER a provider that first copies Bouncy Castle's entries for
 * six service types and then adds its own SM3, SM2 and SM3WithSM2 entries, so an SM entry replaces
 * a copied one with the same key. The nested classes are the engines those entries name. SM3
 * adapts SM3Digest to MessageDigest, and SM2KeyPairGenerator pins the EC generator to the SM2
 * curve. SM3WithSM2 and SM2Cipher buffer all input until the final call and then hand the whole
 * buffer to the SM2 routines. Both clear their buffer on init and on each final call, so an
 * instance can be reused after a completed operation.
 */
package cn.com.belnovio.pki.jce.provider;

import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.sm2.SM2;
import cn.com.belnovio.pki.sm2.SM2ObjectIdentifiers;
import cn.com.belnovio.pki.sm2.SM3Digest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JDKMessageDigest;
import org.bouncycastle.jce.provider.asymmetric.ec.ECUtil;
import org.bouncycastle.jce.provider.asymmetric.ec.KeyPairGenerator;

/**
 * The provider "SM": SM3, SM2 key pairs, SM3WithSM2 signatures and SM2 encryption of its own, and
 * the other algorithms the SM token names handed on to Bouncy Castle's implementation classes.
 */
public class SMCryptoProvider extends Provider
{
	private static final long serialVersionUID = -5410187236364219458L;

	/**
	 * The service types whose Bouncy Castle entries this provider also serves.
	 */
	private static final String[] BC_TYPES = { "MessageDigest", "Mac", "KeyPairGenerator", "Signature", "Cipher", "KeyStore" };

	public SMCryptoProvider()
	{
		super(CryptoToken.SM_PROVDER, "1.0", "SM2 and SM3, with Bouncy Castle for the rest");
		// A new BouncyCastleProvider serves only as the source of entries; it is not installed
		// here.
		for (Map.Entry<Object, Object> entry : new BouncyCastleProvider().entrySet())
		{
			String key = String.valueOf(entry.getKey());
			for (String type : BC_TYPES)
			{
				// A key is copied when it begins with the type and a dot, either bare or after
				// "Alg.Alias.", so Bouncy Castle's aliases come along with the entries they point
				// to. The trailing dot keeps the match to whole type names.
				if (key.startsWith(type + ".") || key.startsWith("Alg.Alias." + type + "."))
					put(key, entry.getValue());
			}
		}
		// These entries are put after the copy, so for a key Bouncy Castle also defines, the SM
		// class name replaces Bouncy Castle's.
		String name = SMCryptoProvider.class.getName();
		put("MessageDigest.SM3", name + "$SM3");
		// Lets the SM3 OID, in its dotted form, be used as the algorithm name.
		put("Alg.Alias.MessageDigest." + SM2ObjectIdentifiers.sm3, "SM3");
		put("KeyPairGenerator.SM2", name + "$SM2KeyPairGenerator");
		put("Signature.SM3WithSM2", name + "$SM3WithSM2");
		put("Alg.Alias.Signature." + SM2ObjectIdentifiers.sm3withsm2, "SM3WithSM2");
		// The same signature engine is reachable by the bare OID and by "OID." followed by the
		// OID.
		put("Alg.Alias.Signature.OID." + SM2ObjectIdentifiers.sm3withsm2, "SM3WithSM2");
		put("Cipher.SM2", name + "$SM2Cipher");
		// The full transformation name aliases the bare SM2 entry, so an exact service lookup
		// finds it without setting mode or padding.
		put("Alg.Alias.Cipher.SM2/ECB/PKCS1Padding", "SM2");
	}

	public static class SM3 extends JDKMessageDigest
	{
		public SM3()
		{
			super(new SM3Digest());
		}
	}

	/**
	 * Bouncy Castle EC key pairs on the SM2 curve; the key size is fixed by the curve.
	 */
	public static class SM2KeyPairGenerator extends KeyPairGenerator.EC
	{
		/**
		 * The requested strength is ignored: any call initialises with the SM2 curve parameters.
		 * The checked InvalidAlgorithmParameterException cannot leave this override, so it is
		 * wrapped in an unchecked exception.
		 */
		public void initialize(int strength, SecureRandom random)
		{
			try
			{
				initialize(SM2.SPEC, random == null ? new SecureRandom() : random);
			} catch (InvalidAlgorithmParameterException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	public static class SM3WithSM2 extends SignatureSpi
	{
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();

		private ECPublicKeyParameters publicKey;

		private ECPrivateKeyParameters privateKey;

		protected void engineInitVerify(PublicKey key) throws InvalidKeyException
		{
			// Initialising for either use clears the buffer, so data from an abandoned earlier
			// operation does not enter the next message.
			publicKey = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(key);
			data.reset();
		}

		protected void engineInitSign(PrivateKey key) throws InvalidKeyException
		{
			privateKey = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(key);
			data.reset();
		}

		protected void engineUpdate(byte b)
		{
			data.write(b);
		}

		protected void engineUpdate(byte[] b, int off, int len)
		{
			data.write(b, off, len);
		}

		protected byte[] engineSign() throws SignatureException
		{
			// appRandom is set only when initSign was given a SecureRandom; otherwise a new one is
			// made here. The whole buffered message goes to SM2.sign.
			BigInteger[] rs = SM2.sign(privateKey, data.toByteArray(), appRandom == null ? new SecureRandom() : appRandom);
			data.reset();
			// The two values are encoded as a DER SEQUENCE of two INTEGERs, r then s, the form
			// engineVerify parses back.
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERInteger(rs[0]));
			v.add(new DERInteger(rs[1]));
			return new DERSequence(v).getDEREncoded();
		}

		protected boolean engineVerify(byte[] sigBytes) throws SignatureException
		{
			byte[] message = data.toByteArray();
			data.reset();
			ASN1Sequence rs;
			try
			{
				// Bytes that are not DER, or that decode to something other than a SEQUENCE, both
				// become SignatureException, the type verify callers expect.
				rs = (ASN1Sequence) ASN1Object.fromByteArray(sigBytes);
			} catch (IOException e)
			{
				throw new SignatureException("malformed SM2 signature", e);
			} catch (ClassCastException e)
			{
				throw new SignatureException("malformed SM2 signature", e);
			}
			return SM2.verify(publicKey, message, DERInteger.getInstance(rs.getObjectAt(0)).getValue(),
					DERInteger.getInstance(rs.getObjectAt(1)).getValue());
		}

		protected void engineSetParameter(String param, Object value)
		{
			throw new UnsupportedOperationException("SM3WithSM2 takes no parameter");
		}

		protected Object engineGetParameter(String param)
		{
			throw new UnsupportedOperationException("SM3WithSM2 takes no parameter");
		}
	}

	/**
	 * SM2 public key encryption, output C1 || C3 || C2; a cipher text that does not match the
	 * private key gives BadPaddingException.
	 */
	public static class SM2Cipher extends CipherSpi
	{
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();

		private ECPublicKeyParameters publicKey;

		private ECPrivateKeyParameters privateKey;

		private SecureRandom random;

		protected void engineSetMode(String mode) throws NoSuchAlgorithmException
		{
			// Only a check: ECB and NONE are accepted and change nothing.
			if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE"))
				throw new NoSuchAlgorithmException("SM2 has no mode " + mode);
		}

		protected void engineSetPadding(String padding) throws NoSuchPaddingException
		{
			// Also only a check: both accepted paddings leave the encryption unchanged.
			if (!padding.equalsIgnoreCase("PKCS1Padding") && !padding.equalsIgnoreCase("NoPadding"))
				throw new NoSuchPaddingException("SM2 has no padding " + padding);
		}

		protected int engineGetBlockSize()
		{
			return 0;
		}

		protected int engineGetOutputSize(int inputLen)
		{
			return data.size() + inputLen + 97;
		}

		protected byte[] engineGetIV()
		{
			return null;
		}

		protected AlgorithmParameters engineGetParameters()
		{
			return null;
		}

		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
		{
			// Both keys are cleared first because engineDoFinal encrypts when publicKey is set and
			// decrypts otherwise. A key left from an earlier init would pick the wrong direction.
			publicKey = null;
			privateKey = null;
			// Only ENCRYPT_MODE with a public key and DECRYPT_MODE with a private key pass; wrap,
			// unwrap or a mismatched key throw InvalidKeyException.
			if (opmode == javax.crypto.Cipher.ENCRYPT_MODE && key instanceof PublicKey)
				publicKey = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter((PublicKey) key);
			else if (opmode == javax.crypto.Cipher.DECRYPT_MODE && key instanceof PrivateKey)
				privateKey = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter((PrivateKey) key);
			else
				throw new InvalidKeyException("SM2 encrypts with a public key and decrypts with a private key");
			this.random = random == null ? new SecureRandom() : random;
			data.reset();
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidKeyException
		{
			// Parameters of either form are ignored, and init proceeds as with key and random
			// only.
			engineInit(opmode, key, random);
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
				throws InvalidKeyException
		{
			engineInit(opmode, key, random);
		}

		protected byte[] engineUpdate(byte[] input, int off, int len)
		{
			data.write(input, off, len);
			// Nothing is output before the final call, so update returns an empty array, or zero
			// bytes written in the other overload.
			return new byte[0];
		}

		protected int engineUpdate(byte[] input, int off, int len, byte[] output, int outOff)
		{
			data.write(input, off, len);
			return 0;
		}

		protected byte[] engineDoFinal(byte[] input, int off, int len) throws BadPaddingException
		{
			// input may be null when the caller only finishes data already buffered.
			if (input != null)
				data.write(input, off, len);
			byte[] in = data.toByteArray();
			// The buffer is emptied before the SM2 call, so it is empty even if that call throws.
			data.reset();
			if (publicKey != null)
				return SM2.encrypt(publicKey, in, random);
			try
			{
				return SM2.decrypt(privateKey, in);
			} catch (InvalidCipherTextException e)
			{
				throw new BadPaddingException(e.getMessage());
			}
		}

		protected int engineDoFinal(byte[] input, int off, int len, byte[] output, int outOff) throws BadPaddingException
		{
			byte[] out = engineDoFinal(input, off, len);
			// The output array must hold the whole result from outOff, as sized with
			// engineGetOutputSize, or arraycopy throws.
			System.arraycopy(out, 0, output, outOff, out.length);
			return out.length;
		}
	}
}
