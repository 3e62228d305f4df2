/*
 * Type-safe enumeration of four key kinds (RSA and ECDSA, each private and public), each a shared
 * constant holding a string label. The private constructor blocks other instances, and readResolve
 * keeps that true across Java serialization, so callers can compare kinds with ==.
 */
package cn.com.belnovio.pki;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

public class KeyType implements Serializable {

	/**
	 * Label that is the only serialized state; readResolve matches it to pick the constant.
	 */
	private final String type;

	private static final String RSA_PRIVATE_KEY_STR = "RSA_PRIVATE_KEY";
	private static final String RSA_PUBLIC_KEY_STR = "RSA_PPUBLIC_KEY";

	private static final String ECDSA_PRIVATE_KEY_STR = "ECDSA_PRIVATE_KEY";
	private static final String ECDSA_PUBLIC_KEY_STR = "ECDSA_PPUBLIC_KEY";

	public static final KeyType RSA_PRIVATE_KEY = new KeyType(RSA_PRIVATE_KEY_STR);
	public static final KeyType RSA_PUBLIC_KEY = new KeyType(RSA_PUBLIC_KEY_STR);

	public static final KeyType ECDSA_PRIVATE_KEY = new KeyType(ECDSA_PRIVATE_KEY_STR);
	public static final KeyType ECDSA_PUBLIC_KEY = new KeyType(ECDSA_PUBLIC_KEY_STR);

	private KeyType(String sType) {
		type = sType;
	}

	/**
	 * Java deserialization calls this and puts the matching shared constant in place of the copy
	 * it just read; an unknown label fails the read with InvalidObjectException.
	 */
	private Object readResolve() throws ObjectStreamException {
		// Translate betwn the instances and their serialized forms
		if (type.equals(RSA_PRIVATE_KEY_STR)) {
			return RSA_PRIVATE_KEY;
		} else if (type.equals(RSA_PUBLIC_KEY_STR)) {
			return RSA_PUBLIC_KEY;
		} else if (type.equals(ECDSA_PRIVATE_KEY_STR)) {
			return ECDSA_PRIVATE_KEY;
		} else if (type.equals(ECDSA_PUBLIC_KEY_STR)) {
			return ECDSA_PUBLIC_KEY;
		} else
			throw new InvalidObjectException("Could not resolve Key Type for "
					+ type + ".");
	}

	public String toString() {
		return type;
	}
}
