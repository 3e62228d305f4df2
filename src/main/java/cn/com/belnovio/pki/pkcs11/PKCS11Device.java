package cn.com.belnovio.pki.pkcs11;

import cn.com.belnovio.pki.PKIConfig;

/**
 * The PKCS#11 device named in the settings file: P11DeviceUsed (empty: no device) and P11File,
 * its PKCS#11 library relative to startup.home.
 */
public class PKCS11Device {

	private static PKCS11Device instance = null;

	private final String p11DeviceUsed;

	private final String p11File;

	private PKCS11Device() {
		p11DeviceUsed = PKIConfig.getP11DeviceUsed();
		p11File = PKIConfig.getP11File();
	}

	public static synchronized PKCS11Device getInstance() {
		if (instance == null)
			instance = new PKCS11Device();
		return instance;
	}

	public String getP11DeviceUsed() {
		return p11DeviceUsed;
	}

	public String getP11File() {
		return p11File;
	}
}
