package cn.com.belnovio.pki.crypto.param;

/**
 * The salt and iteration count of a PBE cipher, set on CipherParams with setParam.
 */
public class PBEParam {

	private byte[] salt;

	private int iterations;

	public PBEParam(byte[] salt, int iterations)
	{
		this.salt = salt;
		this.iterations = iterations;
	}

	public byte[] getSalt()
	{
		return salt;
	}

	public int getIterations()
	{
		return iterations;
	}
}
