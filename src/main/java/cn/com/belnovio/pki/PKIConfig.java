/*
 * Loads one properties file once, when the class is first used, and gives typed getters over it
 * for distinguished-name order, authorization-code and certificate-serial-number seeds and
 * lengths, and the PKCS#11 device and library. The file sits under the startup.home system
 * property, or under user.dir when that is unset, at conf/pki/pkiconfig.properties. Every getter
 * reads the shared static Properties with no further I/O.
 */
package cn.com.belnovio.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.BooleanUtils;

/**
 * @ClassName: PKIConfig
 * @Description: 读取配置文件
 */
public class PKIConfig {

	/**
	 * @Fields userDir : 项目路径
	 */
	private static String userDir = System.getProperty("startup.home",
			System.getProperty("user.dir"));

	/**
	 * @Fields CONF_FILE : 读取配置文件路径
	 */
	private static final String CONF_FILE = userDir
			+ File.separator + "conf/pki/pkiconfig.properties";

	/**
	 * @Fields properties : 定义Properties对象
	 */
	private static Properties properties = null;

	static {
		// Filled in a local and assigned to the field only after the load attempt, so the field is
		// never null. If the file is missing or unreadable, the error is printed and the empty set
		// is kept, so every getter returns its default.
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(CONF_FILE)) {
			properties.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		PKIConfig.properties = properties;
	}

	public static boolean getDNReverseOrder() {
		boolean result = false;
		// BooleanUtils.toBoolean accepts true, on or yes in any case; any other value gives false,
		// as an absent key does.
		if (properties.getProperty("ReverseOrder") != null)
			result = BooleanUtils.toBoolean(properties
					.getProperty("ReverseOrder"));
		return result;
	}

	/**
	 * @Title: getAuthCodeSeed
	 * @Description:(获取授权码种子)
	 */
	public static String getAuthCodeSeed() {
		if (properties.getProperty("AuthCodeSeed") != null)
			return properties.getProperty("AuthCodeSeed");
		else
			return null;
	}

	/**
	 * 
	 * @Title: getAuthCodeLength
	 * @Description:(获取授权码长度)
	 */
	public static int getAuthCodeLength() {
		// An absent key gives 0; a value that is not a decimal int makes parseInt throw
		// NumberFormatException, and getCertSerialNumberLength follows the same rules.
		if (properties.getProperty("AuthCodeLength") != null)
			return Integer.parseInt(properties.getProperty("AuthCodeLength"));
		else
			return 0;
	}

	/**
	 * 
	 * @Title: getCertSerialNumberSeed
	 * @Description:(获取到证书序列号种子)
	 */
	public static String getCertSerialNumberSeed() {
		if (properties.getProperty("CertSerialNumberSeed") != null)
			return properties.getProperty("CertSerialNumberSeed");
		else
			return null;
	}

	/**
	 * 
	 * @Title: getCertSerialNumberLength
	 * @Description:(获取到证书序列号长度)
	 */
	public static int getCertSerialNumberLength() {
		if (properties.getProperty("CertSerialNumberLength") != null)
			return Integer.parseInt(properties
					.getProperty("CertSerialNumberLength"));
		else
			return 0;
	}

	/**
	 * 
	 * @Title: getP11DeviceUsed
	 * @Description:(获取使用的PKCS#11设备，为空时不使用设备)
	 */
	public static String getP11DeviceUsed() {
		// Returns null when the key is absent.
		return properties.getProperty("P11DeviceUsed");
	}

	/**
	 * 
	 * @Title: getP11File
	 * @Description:(获取PKCS#11设备的库文件，相对于项目路径)
	 */
	public static String getP11File() {
		return properties.getProperty("P11File");
	}
}
