package cn.com.belnovio.pki;

/**
 * Which fields are set depends on the constructor: a name, with optional objects or a wrapped
 * exception, or a code plus description. The rest stay null.
 */
public class SystemException extends Exception {
	private static final long serialVersionUID = 5296718775766730347L;

	protected String errName = null;

	protected String errCode = null;

	protected String errDesc = null;

	/**
	 * Never passed to super, so getCause() stays null. The wrapped exception is reachable only
	 * through getHistory().
	 */
	protected Exception history = null;

	protected Object[] objects = null;

	public SystemException() {

	}

	public SystemException(String name) {
		this.errName = name;
	}

	/**
	 * The array is stored by reference, not copied.
	 */
	public SystemException(String name, Object[] objects) {
		this.errName = name;
		this.objects = objects;
	}

	public SystemException(String name, Exception history) {
		this.errName = name;
		this.history = history;
	}

	/**
	 * Two String arguments pick this code/desc form, not the name form. A literal null second
	 * argument is ambiguous and does not compile.
	 */
	public SystemException(String code, String desc) {
		this.errCode = code;

		this.errDesc = desc;
	}

	public SystemException(String code, String desc, Exception history) {
		this.errCode = code;

		this.errDesc = desc;

		this.history = history;
	}

	/**
	 * @return Returns the errCode.
	 */
	public String getErrCode() {
		return errCode;
	}

	/**
	 * @param errCode
	 *            The errCode to set.
	 */
	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	/**
	 * @return Returns the errDesc.
	 */
	public String getErrDesc() {
		return errDesc;
	}

	/**
	 * @param errDesc
	 *            The errDesc to set.
	 */
	public void setErrDesc(String errDesc) {
		this.errDesc = errDesc;
	}

	/**
	 * @return Returns the history.
	 */
	public Exception getHistory() {
		return history;
	}

	/**
	 * @param history
	 *            The history to set.
	 */
	public void setHistory(Exception history) {
		this.history = history;
	}

	/**
	 * @return Returns the errName.
	 */
	public String getErrName() {
		return errName;
	}

	/**
	 * @param errName
	 *            The errName to set.
	 */
	public void setErrName(String errName) {
		this.errName = errName;
	}

	/**
	 * @return Returns the objects.
	 */
	public Object[] getObjects() {
		return objects;
	}

	/**
	 * @param objects
	 *            The objects to set.
	 */
	public void setObjects(Object[] objects) {
		this.objects = objects;
	}
}
