package cn.com.belnovio.pki.pkcs11;

import cn.com.belnovio.pki.crypto.CryptoToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/**
 * The provider "GFA-PKCS11": every service of the JDK's SunPKCS11 provider configured on the
 * device's PKCS#11 library, also under the names Bouncy Castle gives the same algorithm. Keys are
 * made or imported as session objects that are not private, so they are made and used with no
 * login.
 */
public class PKCS11Provider extends Provider {

	private static final long serialVersionUID = 4620533071589925014L;

	public PKCS11Provider(String libraryPath) throws IOException {
		super(CryptoToken.HARD_PROVDER, "1.0", "PKCS#11 device through SunPKCS11");
		if (!new File(libraryPath).isFile())
			throw new FileNotFoundException("The PKCS#11 library [" + libraryPath + "] is not found.");
		Provider sunPKCS11 = Security.getProvider("SunPKCS11");
		if (sunPKCS11 == null)
			throw new IOException("The JDK has no SunPKCS11 provider.");
		Provider device;
		try {
			device = sunPKCS11.configure("--name=GFA\nlibrary=" + libraryPath
					+ "\nattributes(*,*,*) = {\n CKA_PRIVATE = false\n CKA_TOKEN = false\n}\n");
		} catch (InvalidParameterException e) {
			throw new IOException("Can't configure the PKCS#11 library [" + libraryPath + "].", e);
		} catch (ProviderException e) {
			throw new IOException("Can't load the PKCS#11 library [" + libraryPath + "].", e);
		}
		for (Service service : device.getServices())
			putService(new DeviceService(this, service));
	}

	/**
	 * The names Bouncy Castle 1.46 gives an algorithm that SunPKCS11 names otherwise; names that
	 * differ only in case need none.
	 */
	static List<String> bcNames(String type, String algorithm) {
		List<String> names = new ArrayList<String>();
		if (type.equals("Signature") && algorithm.endsWith("withRSA"))
			names.add(algorithm + "Encryption");
		else if (type.equals("MessageDigest") && algorithm.startsWith("SHA-"))
			names.add(algorithm.replace("-", ""));
		else if (type.equals("Cipher") && algorithm.endsWith("/PKCS5Padding")) {
			String cipher = algorithm.substring(0, algorithm.indexOf('/'));
			names.add(algorithm.replace("PKCS5Padding", "PKCS7Padding"));
			if (algorithm.contains("/ECB/"))
				names.add(cipher);
		}
		return names;
	}

	/**
	 * A service of this provider that hands each instance on to the SunPKCS11 one.
	 */
	private static final class DeviceService extends Service {

		private final Service target;

		DeviceService(Provider provider, Service target) {
			super(provider, target.getType(), target.getAlgorithm(), target.getClassName(),
					bcNames(target.getType(), target.getAlgorithm()), null);
			this.target = target;
		}

		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
			return target.newInstance(constructorParameter);
		}

		public boolean supportsParameter(Object parameter) {
			return target.supportsParameter(parameter);
		}
	}
}
