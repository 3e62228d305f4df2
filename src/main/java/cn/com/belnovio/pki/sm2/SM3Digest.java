/*
 * Computes the SM3 hash on Bouncy Castle's GeneralDigest, which gathers input bytes into 32-bit
 * words, passes each to processWord, pads at finish and then calls processLength and processBlock.
 * Sixteen words in w trigger one compression into v. doFinal writes v big-endian as 32 bytes and
 * resets, so one instance can hash many messages in turn.
 */
package cn.com.belnovio.pki.sm2;

import org.bouncycastle.crypto.digests.GeneralDigest;

/**
 * The SM3 hash (GB/T 32905): 512-bit blocks, a 256-bit result. Bouncy Castle 1.46 has no SM3, so
 * it is written here on Bouncy Castle's GeneralDigest, which does the padding.
 */
public class SM3Digest extends GeneralDigest
{
	private static final int DIGEST_LENGTH = 32;

	private static final int[] IV = { 0x7380166f, 0x4914b2b9, 0x172442d7, 0xda8a0600, 0xa96f30bc,
			0x163138aa, 0xe38dee4d, 0xb0fb0e4e };

	/**
	 * v holds the chaining value, set to IV by reset; w holds the 16 message words followed by the
	 * 52 expanded ones.
	 */
	private final int[] v = new int[8];

	private final int[] w = new int[68];

	private int wOff;

	public SM3Digest()
	{
		reset();
	}

	public String getAlgorithmName()
	{
		return "SM3";
	}

	public int getDigestSize()
	{
		return DIGEST_LENGTH;
	}

	protected void processWord(byte[] in, int inOff)
	{
		w[wOff++] = ((in[inOff] & 0xff) << 24) | ((in[inOff + 1] & 0xff) << 16)
				| ((in[inOff + 2] & 0xff) << 8) | (in[inOff + 3] & 0xff);
		if (wOff == 16)
		{
			processBlock();
		}
	}

	protected void processLength(long bitLength)
	{
		// The 64-bit length needs words 14 and 15; if padding already reached past word 14, that
		// block is compressed first and the length goes into a fresh, zeroed block.
		if (wOff > 14)
		{
			processBlock();
		}
		w[14] = (int) (bitLength >>> 32);
		w[15] = (int) bitLength;
	}

	protected void processBlock()
	{
		for (int j = 16; j < 68; j++)
		{
			w[j] = p1(w[j - 16] ^ w[j - 9] ^ Integer.rotateLeft(w[j - 3], 15))
					^ Integer.rotateLeft(w[j - 13], 7) ^ w[j - 6];
		}
		int a = v[0], b = v[1], c = v[2], d = v[3], e = v[4], f = v[5], g = v[6], h = v[7];
		// Rounds 0 to 15 and 16 to 63 differ in constant and boolean functions; Integer.rotateLeft
		// uses j mod 32, so at j = 40 the constant turns by 8 bits.
		for (int j = 0; j < 64; j++)
		{
			int t = j < 16 ? 0x79cc4519 : 0x7a879d8a;
			int a12 = Integer.rotateLeft(a, 12);
			int ss1 = Integer.rotateLeft(a12 + e + Integer.rotateLeft(t, j), 7);
			int ss2 = ss1 ^ a12;
			int ff = j < 16 ? a ^ b ^ c : (a & b) | (a & c) | (b & c);
			int gg = j < 16 ? e ^ f ^ g : (e & f) | (~e & g);
			// w[j] ^ w[j + 4] is the second expanded word W'j, formed inline; at j = 63 it reads
			// w[67], the last of the 68 words.
			int tt1 = ff + d + ss2 + (w[j] ^ w[j + 4]);
			int tt2 = gg + h + ss1 + w[j];
			d = c;
			c = Integer.rotateLeft(b, 9);
			b = a;
			a = tt1;
			h = g;
			g = Integer.rotateLeft(f, 19);
			f = e;
			e = tt2 ^ Integer.rotateLeft(tt2, 9) ^ Integer.rotateLeft(tt2, 17);
		}
		// The new chaining value is the old one XORed with the round output.
		v[0] ^= a; v[1] ^= b; v[2] ^= c; v[3] ^= d;
		v[4] ^= e; v[5] ^= f; v[6] ^= g; v[7] ^= h;
		wOff = 0;
		// w is cleared so the next block and processLength see zero in every word not written.
		java.util.Arrays.fill(w, 0);
	}

	private static int p1(int x)
	{
		return x ^ Integer.rotateLeft(x, 15) ^ Integer.rotateLeft(x, 23);
	}

	public int doFinal(byte[] out, int outOff)
	{
		finish();
		for (int i = 0; i < 8; i++)
		{
			out[outOff + 4 * i] = (byte) (v[i] >>> 24);
			out[outOff + 4 * i + 1] = (byte) (v[i] >>> 16);
			out[outOff + 4 * i + 2] = (byte) (v[i] >>> 8);
			out[outOff + 4 * i + 3] = (byte) v[i];
		}
		reset();
		return DIGEST_LENGTH;
	}

	public void reset()
	{
		super.reset();
		System.arraycopy(IV, 0, v, 0, 8);
		wOff = 0;
		java.util.Arrays.fill(w, 0);
	}
}
