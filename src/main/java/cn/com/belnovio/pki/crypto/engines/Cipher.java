/*
 * Wraps a CipherSpi created straight from a provider's service and calls its protected engine
 * methods by reflection instead of through javax.crypto.Cipher. getInstance resolves the service
 * and, for a three-part transformation, sets mode and padding. init and doFinal then forward to
 * engineInit and engineDoFinal. Each forwarding method unwraps the engine's checked exception from
 * InvocationTargetException when it is a type the method declares, and otherwise lets the
 * InvocationTargetException through. The wrapped SPI is the only state, so callers follow the
 * SPI's own init-then-doFinal order.
 */
package cn.com.belnovio.pki.crypto.engines;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Drives the CipherSpi of a named provider's service directly, through its engine methods. A
 * failure inside an engine method, such as a BadPaddingException, arrives as
 * InvocationTargetException.
 */
public class Cipher
{
	private final CipherSpi spi;

	private Cipher(CipherSpi spi)
	{
		this.spi = spi;
	}

	/**
	 * Takes the service of the full transformation, else the one of its algorithm with the mode
	 * and padding set on it.
	 */
	public static Cipher getInstance(String transformation, String provider) throws NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException
	{
		Provider p = Security.getProvider(provider);
		if (p == null)
			throw new NoSuchProviderException("Provider [" + provider + "] is not installed.");
		// The exact name is tried first, aliases included. For example, "SM2/ECB/PKCS1Padding"
		// resolves here through the SMCryptoProvider alias to the SM2 service, with no mode or
		// padding call.
		Provider.Service service = p.getService("Cipher", transformation);
		if (service != null)
			return new Cipher((CipherSpi) service.newInstance(null));
		// Fallback: "AES/CBC/PKCS5Padding" splits into AES, CBC and PKCS5Padding, the AES service
		// is looked up, then mode and padding are set. A one- or two-part name sets neither.
		String[] parts = transformation.split("/");
		service = p.getService("Cipher", parts[0]);
		if (service == null)
			throw new NoSuchAlgorithmException("Cipher [" + transformation + "] is not found in provider [" + provider + "].");
		Cipher cipher = new Cipher((CipherSpi) service.newInstance(null));
		if (parts.length == 3)
		{
			try
			{
				// Mode is set before padding. An engine that rejects either throws inside the
				// reflective call, which arrives as InvocationTargetException.
				cipher.invoke("engineSetMode", new Class[] { String.class }, parts[1]);
				cipher.invoke("engineSetPadding", new Class[] { String.class }, parts[2]);
			} catch (InvocationTargetException e)
			{
				// The checks run in order and the first matching cause is thrown; any other cause
				// propagates inside the InvocationTargetException.
				rethrow(e, NoSuchAlgorithmException.class);
				rethrow(e, NoSuchPaddingException.class);
				throw e;
			}
		}
		return cipher;
	}

	public void init(int mode, Key key, SecureRandom random) throws InvalidKeyException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException
	{
		try
		{
			// The parameter types must equal the engine method's declared ones exactly, since
			// invoke finds it with getDeclaredMethod.
			invoke("engineInit", new Class[] { int.class, Key.class, SecureRandom.class }, mode, key, random);
		} catch (InvocationTargetException e)
		{
			rethrow(e, InvalidKeyException.class);
			throw e;
		}
	}

	public void init(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException
	{
		try
		{
			invoke("engineInit", new Class[] { int.class, Key.class, AlgorithmParameterSpec.class, SecureRandom.class },
					mode, key, params, random);
		} catch (InvocationTargetException e)
		{
			rethrow(e, InvalidKeyException.class);
			rethrow(e, InvalidAlgorithmParameterException.class);
			throw e;
		}
	}

	public byte[] doFinal(byte[] input, int offset, int length) throws IllegalBlockSizeException,
			IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{
		try
		{
			return (byte[]) invoke("engineDoFinal", new Class[] { byte[].class, int.class, int.class }, input, offset, length);
		} catch (InvocationTargetException e)
		{
			rethrow(e, IllegalBlockSizeException.class);
			throw e;
		}
	}

	/**
	 * Calls the engine method the SPI's class or one of its superclasses declares.
	 */
	private Object invoke(String name, Class[] types, Object... args) throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException
	{
		// Walks from the concrete class up to, but not including, CipherSpi, whose engine methods
		// are abstract. The first class that declares the method with these exact parameter types
		// wins, which is the most derived override.
		for (Class c = spi.getClass(); c != CipherSpi.class; c = c.getSuperclass())
		{
			try
			{
				Method method = c.getDeclaredMethod(name, types);
				// Engine methods are protected, so the access check must be switched off before
				// calling.
				method.setAccessible(true);
				return method.invoke(spi, args);
			} catch (NoSuchMethodException e)
			{
				// not declared at this level: look in the superclass
			}
		}
		// Reached only when no class between the SPI and CipherSpi declares the method.
		throw new NoSuchMethodException(spi.getClass().getName() + "." + name);
	}

	/**
	 * Throws the engine method's own exception when it is of the given type.
	 */
	private static <E extends Exception> void rethrow(InvocationTargetException e, Class<E> type) throws E
	{
		if (type.isInstance(e.getCause()))
			throw type.cast(e.getCause());
	}
}
