package cn.com.belnovio.pki.util;

/**
 * Base64 text: a test for it, removal of its line breaks, and the coding itself, which Bouncy
 * Castle's encoder does.
 */
public class Base64
{
	/**
	 * True for non-empty data made only of Base64 characters, padding and white space.
	 */
	public static boolean isBase64Encode(byte[] data)
	{
		boolean hasText = false;
		for (byte b : data)
		{
			if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '+' || b == '/'
					|| b == '=')
				hasText = true;
			else if (b != '\r' && b != '\n' && b != ' ' && b != '\t')
				return false;
		}
		return hasText;
	}

	/**
	 * Returns the data without its white space and line breaks.
	 */
	public static byte[] convert(byte[] data)
	{
		return new String(data).replaceAll("\\s", "").getBytes();
	}

	public static byte[] decode(byte[] data)
	{
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}

	public static byte[] encode(byte[] data)
	{
		return org.bouncycastle.util.encoders.Base64.encode(data);
	}
}
