/*
 * Checked exception with the four usual Exception constructors (none, message, message and cause,
 * cause) and no state of its own.
 */
package cn.com.belnovio.pki;

public class ConvertKeyException extends Exception {
	private static final long serialVersionUID = 871056169285740068L;

	public ConvertKeyException()
	{}
	
	public ConvertKeyException(String msg)
	{
		super(msg);
	}
	
	public ConvertKeyException(String msg , Throwable cause)
	{
		super(msg , cause);
	}
	
	public ConvertKeyException(Throwable e)
	{
		super(e);
	}
}
