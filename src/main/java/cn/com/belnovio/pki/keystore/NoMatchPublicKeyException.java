package cn.com.belnovio.pki.keystore;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class NoMatchPublicKeyException extends Exception {
	/**
	 * Fixed so serialized instances stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1630175783237922825L;

	/** 
     * Creates an <code>NoMatchPublicKeyException</code> with 
     * <code>null</code> as its error detail message. 
     */ 
    public NoMatchPublicKeyException() { 
        super(); 
    } 

    /** 
     * Creates an <code>NoMatchPublicKeyException</code> with the given detail
     * message. 
     *
     * @param message the detail message. The detail message is saved for 
     * later retrieval by the <code>Throwable.getMessage()</code> method.
     */ 
    public NoMatchPublicKeyException(String message) { 
        super(message); 
    } 
    
	public NoMatchPublicKeyException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoMatchPublicKeyException(Throwable cause) {
		super(cause);
	}

}
