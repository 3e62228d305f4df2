/*
 * Implements SM2 signing, verification, encryption and decryption with Bouncy Castle point
 * arithmetic and the SM3Digest of this package. Signing and verifying both hash the message as e =
 * SM3(Z || M), where Z binds the default user id, the curve coefficients, the base point and the
 * signer's public key, so both sides must use the same public key. Encryption picks a random k,
 * derives the point k·Q, and turns its coordinates into a key stream through an SM3 counter KDF
 * and into the check value C3. Decryption gets the same point as d·C1 and repeats both steps.
 */
package cn.com.belnovio.pki.sm2;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2 (GB/T 32918) on Bouncy Castle's elliptic curve arithmetic: the curve, the signature with
 * the signer's Z value, and the public key encryption with output C1 || C3 || C2.
 */
public class SM2
{
	/**
	 * The six constants define the curve y^2 = x^3 + ax + b over the prime field of P, with N the
	 * order of the base point (GX, GY); CURVE and SPEC are built from them once, when the class
	 * loads.
	 */
	private static final BigInteger P = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
	private static final BigInteger A = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
	private static final BigInteger B = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
	private static final BigInteger N = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
	private static final BigInteger GX = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
	private static final BigInteger GY = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

	private static final ECCurve CURVE = new ECCurve.Fp(P, A, B);

	/**
	 * The SM2 curve as explicit domain parameters, so keys on it encode without a curve OID.
	 */
	public static final ECParameterSpec SPEC = new ECParameterSpec(CURVE, CURVE.createPoint(GX, GY, false), N);

	/**
	 * The user id of the Z value when the signer names none.
	 */
	public static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

	/**
	 * Pads integers to the curve's field byte length, 32 bytes for this 256-bit prime, so
	 * coordinates always hash and decode at a fixed width.
	 */
	private static final X9IntegerConverter CONVERTER = new X9IntegerConverter();

	private SM2()
	{
	}

	/**
	 * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA).
	 */
	private static byte[] z(ECDomainParameters params, ECPoint q)
	{
		SM3Digest sm3 = new SM3Digest();
		// ENTL is the id length in bits as two big-endian bytes: the 16-byte default id gives 128,
		// written as 0x00 then 0x80. The id here is always DEFAULT_USER_ID.
		int bits = DEFAULT_USER_ID.length * 8;
		sm3.update((byte) (bits >> 8));
		sm3.update((byte) bits);
		sm3.update(DEFAULT_USER_ID, 0, DEFAULT_USER_ID.length);
		// Each of the six values is left-padded to the field byte length, so a coordinate whose
		// top byte is zero still adds exactly 32 bytes to the hash.
		update(sm3, params, params.getCurve().getA().toBigInteger());
		update(sm3, params, params.getCurve().getB().toBigInteger());
		update(sm3, params, params.getG().getX().toBigInteger());
		update(sm3, params, params.getG().getY().toBigInteger());
		update(sm3, params, q.getX().toBigInteger());
		update(sm3, params, q.getY().toBigInteger());
		byte[] out = new byte[32];
		sm3.doFinal(out, 0);
		return out;
	}

	private static void update(SM3Digest sm3, ECDomainParameters params, BigInteger value)
	{
		byte[] b = CONVERTER.integerToBytes(value, CONVERTER.getByteLength(params.getCurve()));
		sm3.update(b, 0, b.length);
	}

	/**
	 * e = SM3(Z || M) as an integer.
	 */
	private static BigInteger e(ECDomainParameters params, ECPoint q, byte[] message)
	{
		SM3Digest sm3 = new SM3Digest();
		// Z depends on q, so sign and verify must hash the same public key for e to agree.
		byte[] z = z(params, q);
		sm3.update(z, 0, z.length);
		sm3.update(message, 0, message.length);
		byte[] out = new byte[32];
		sm3.doFinal(out, 0);
		// Signum 1 reads the 32 digest bytes as a non-negative 256-bit integer; it is not reduced
		// mod n here, that happens when r is formed.
		return new BigInteger(1, out);
	}

	/**
	 * Signs the message; returns r and s.
	 */
	public static BigInteger[] sign(ECPrivateKeyParameters key, byte[] message, SecureRandom random)
	{
		ECDomainParameters params = key.getParameters();
		BigInteger n = params.getN();
		BigInteger d = key.getD();
		// The public key d·G is recomputed because only the private key is passed in; it goes into
		// Z so that e matches what verify computes from Q.
		BigInteger e = e(params, params.getG().multiply(d), message);
		while (true)
		{
			// k gets n.bitLength() random bits, 256 here, and is drawn again unless 1 <= k <= n-1;
			// values at or above n are rejected rather than reduced, which keeps k uniform.
			BigInteger k = new BigInteger(n.bitLength(), random);
			if (k.signum() == 0 || k.compareTo(n) >= 0)
				continue;
			BigInteger r = e.add(params.getG().multiply(k).getX().toBigInteger()).mod(n);
			// r = (e + x1) mod n, with x1 the x-coordinate of k·G; the SM2 signing rules exclude r
			// = 0 and r + k = n, so a fresh k is drawn for either.
			if (r.signum() == 0 || r.add(k).equals(n))
				continue;
			// s = (1 + d)^-1 · (k - r·d) mod n; the final mod lifts a negative k - r·d back into
			// [0, n-1]. For d = n - 1, 1 + d equals n and modInverse throws ArithmeticException.
			BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			if (s.signum() != 0)
				return new BigInteger[] { r, s };
		}
	}

	/**
	 * Returns false, never throws, for r or s outside [1, n-1], for t = 0 and for a point at
	 * infinity; otherwise it rebuilds x1 from s·G + t·Q and compares (e + x1) mod n with r.
	 */
	public static boolean verify(ECPublicKeyParameters key, byte[] message, BigInteger r, BigInteger s)
	{
		ECDomainParameters params = key.getParameters();
		BigInteger n = params.getN();
		if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0)
			return false;
		// t = (r + s) mod n; for example r + s = n gives t = 0, which is rejected.
		BigInteger t = r.add(s).mod(n);
		if (t.signum() == 0)
			return false;
		ECPoint point = params.getG().multiply(s).add(key.getQ().multiply(t));
		if (point.isInfinity())
			return false;
		BigInteger e = e(params, key.getQ(), message);
		// e is the same value sign computed, here taken from Q instead of d·G.
		return e.add(point.getX().toBigInteger()).mod(n).equals(r);
	}

	/**
	 * Returns C1 || C3 || C2: the encoded point k·G, the 32-byte check value and the message XORed
	 * with the key stream, so a 10-byte message with a 65-byte C1 gives 65 + 32 + 10 = 107 bytes.
	 * A new k is drawn whenever the used key stream is all zero.
	 */
	public static byte[] encrypt(ECPublicKeyParameters key, byte[] message, SecureRandom random)
	{
		ECDomainParameters params = key.getParameters();
		BigInteger n = params.getN();
		while (true)
		{
			BigInteger k = new BigInteger(n.bitLength(), random);
			if (k.signum() == 0 || k.compareTo(n) >= 0)
				continue;
			byte[] c1 = params.getG().multiply(k).getEncoded();
			ECPoint kp = key.getQ().multiply(k);
			byte[] c2 = kdfXor(params, kp, message);
			if (c2 == null)
				continue;
			byte[] c3 = c3(params, kp, message);
			byte[] out = new byte[c1.length + c3.length + c2.length];
			System.arraycopy(c1, 0, out, 0, c1.length);
			System.arraycopy(c3, 0, out, c1.length, c3.length);
			System.arraycopy(c2, 0, out, c1.length + c3.length, c2.length);
			return out;
		}
	}

	/**
	 * Splits the input by fixed sizes: C1 takes 1 + 2 × field bytes, 65 for this curve, C3 the
	 * next 32 and C2 all the rest, so 97 bytes is the minimum and yields an empty message. Throws
	 * InvalidCipherTextException when the input is shorter, the key stream is all zero, or C3 does
	 * not match.
	 */
	public static byte[] decrypt(ECPrivateKeyParameters key, byte[] cipherText) throws InvalidCipherTextException
	{
		ECDomainParameters params = key.getParameters();
		int c1Length = 1 + 2 * CONVERTER.getByteLength(params.getCurve());
		if (cipherText.length < c1Length + 32)
			throw new InvalidCipherTextException("SM2 cipher text is too short");
		byte[] c1 = new byte[c1Length];
		System.arraycopy(cipherText, 0, c1, 0, c1Length);
		byte[] c3 = new byte[32];
		System.arraycopy(cipherText, c1Length, c3, 0, 32);
		byte[] c2 = new byte[cipherText.length - c1Length - 32];
		System.arraycopy(cipherText, c1Length + 32, c2, 0, c2.length);
		// d·C1 = d·(k·G) = k·(d·G) = k·Q, the same point encrypt derived, so the same key stream
		// and C3 follow.
		ECPoint kp = params.getCurve().decodePoint(c1).multiply(key.getD());
		byte[] message = kdfXor(params, kp, c2);
		// The recovered plaintext is returned only when the check value recomputed over it matches
		// C3; a wrong key or altered bytes give a different C3 and an exception instead of the XOR
		// output.
		if (message == null || !java.security.MessageDigest.isEqual(c3, c3(params, kp, message)))
			throw new InvalidCipherTextException("SM2 cipher text does not match the key");
		return message;
	}

	/**
	 * Returns data XOR KDF(x2 || y2), or null when the key stream is all zero.
	 */
	private static byte[] kdfXor(ECDomainParameters params, ECPoint kp, byte[] data)
	{
		byte[] xy = xy(kp);
		byte[] out = new byte[data.length];
		byte[] block = new byte[32];
		boolean zero = true;
		// The counter starts at 1 and enters each SM3 input as four big-endian bytes; a 40-byte
		// input uses counters 1 and 2, and only the first 8 bytes of the second block.
		int ct = 1;
		for (int off = 0; off < data.length; off += 32, ct++)
		{
			SM3Digest sm3 = new SM3Digest();
			sm3.update(xy, 0, xy.length);
			sm3.update((byte) (ct >>> 24));
			sm3.update((byte) (ct >>> 16));
			sm3.update((byte) (ct >>> 8));
			sm3.update((byte) ct);
			sm3.doFinal(block, 0);
			for (int i = 0; i < 32 && off + i < data.length; i++)
			{
				// Only key stream bytes that are actually XORed are tested, so the unused tail of
				// the last block never counts.
				zero &= block[i] == 0;
				out[off + i] = (byte) (data[off + i] ^ block[i]);
			}
		}
		// Empty data returns an empty array, not null, even though zero stayed true; null is kept
		// for a used key stream that is all zero.
		return zero && data.length > 0 ? null : out;
	}

	/**
	 * C3 = SM3(x2 || M || y2).
	 */
	private static byte[] c3(ECDomainParameters params, ECPoint kp, byte[] message)
	{
		byte[] xy = xy(kp);
		// half splits xy into x2 and y2: with 64 bytes, x2 is bytes 0 to 31 and y2 bytes 32 to 63,
		// hashed on either side of the message.
		int half = xy.length / 2;
		SM3Digest sm3 = new SM3Digest();
		sm3.update(xy, 0, half);
		sm3.update(message, 0, message.length);
		sm3.update(xy, half, half);
		byte[] out = new byte[32];
		sm3.doFinal(out, 0);
		return out;
	}

	private static byte[] xy(ECPoint point)
	{
		// Drops the first byte of the point encoding, its format marker, leaving the coordinate
		// bytes that the KDF and C3 hash.
		byte[] encoded = point.getEncoded();
		byte[] xy = new byte[encoded.length - 1];
		System.arraycopy(encoded, 1, xy, 0, xy.length);
		return xy;
	}
}
