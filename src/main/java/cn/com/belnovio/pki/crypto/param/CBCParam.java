package cn.com.belnovio.pki.crypto.param;

/**
 * The IV of a CBC cipher, set on CipherParams with setParam.
 */
public class CBCParam {

	private byte[] iv;

	public CBCParam(byte[] iv)
	{
		this.iv = iv;
	}

	public byte[] getIv()
	{
		return iv;
	}
}
