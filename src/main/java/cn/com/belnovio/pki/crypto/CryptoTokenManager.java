/*
 * Maps a token type name to a CryptoToken, registering the JCA provider that type needs first.
 * getCryptoToken calls loadCryptoToken, which on every call builds a new token for a known type
 * and stores it in a shared table, then reads the entry back. An unknown type, or a hardware type
 * that has never loaded, leaves no entry and ends in NoSuchCryptoTypeException.
 */
package cn.com.belnovio.pki.crypto;

import cn.com.belnovio.pki.jce.provider.SMCryptoProvider;
import cn.com.belnovio.pki.pkcs11.PKCS11Device;
import cn.com.belnovio.pki.pkcs11.PKCS11Provider;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加密工具加密方式集合
 *
 */
public class CryptoTokenManager {

	static final Logger logger = LoggerFactory.getLogger(CryptoTokenManager.class);
	
	/**
	 * Keyed by the type names from CryptoToken; each successful load replaces the entry for its
	 * type.
	 */
	private static Hashtable cryptos = new Hashtable();
	
	public static CryptoToken getCryptoToken(String cryptoType) throws NoSuchCryptoTypeException{
		loadCryptoToken(cryptoType);
		CryptoToken crypto = (CryptoToken)cryptos.get(cryptoType);
		if(crypto==null){
			throw new NoSuchCryptoTypeException("The crypto type ["+cryptoType+"] is not found");
		}else{
			return crypto;
		}	
	}
	
	private static void loadCryptoToken(String cryptoType){
		if( cryptoType==null){
			throw new NullPointerException(" The crypto type is "+cryptoType);
		}
		if(CryptoToken.BC_SOFT_CRYPT.equals(cryptoType) ){
			// Looking the provider up by name first keeps BC from being added twice.
			if (Security.getProvider(CryptoToken.SOFT_PROVDER) == null)
			{
				Security.addProvider(new BouncyCastleProvider());
			}	
			cryptos.put(CryptoToken.BC_SOFT_CRYPT, new BCSoftCryptoToken());
		}
		if( CryptoToken.SM_SOFT_CRYPT.equals(cryptoType) ){
			if (Security.getProvider(CryptoToken.SM_PROVDER) == null)
			{
				Security.addProvider(new SMCryptoProvider());
			}	
			// SMSoftCryptoToken.generatorKey asks for provider "BC".
			if (Security.getProvider(CryptoToken.SOFT_PROVDER) == null)
			{
				Security.addProvider(new BouncyCastleProvider());
			}
			cryptos.put(CryptoToken.SM_SOFT_CRYPT, new SMSoftCryptoToken());
		}
		
		if(CryptoToken.P11_HARD_CRYPT.equals(cryptoType) ){
			
			PKCS11Device p11Device = PKCS11Device.getInstance();
			String pkcs11_path = p11Device.getP11File();
		    // The library path is relative to startup.home, falling back to user.dir when that
		    // property is unset.
		    String userDir = System.getProperty("startup.home",System.getProperty("user.dir"));
			// With no device configured nothing is stored, so getCryptoToken throws for this type.
			if (!StringUtils.isEmpty(p11Device.getP11DeviceUsed()))
			{
				try {
					// Unlike the soft branches this adds the provider unchecked; addProvider
					// returns -1 and skips it when a provider of that name is already installed.
					Security.addProvider(new PKCS11Provider(userDir+File.separator+pkcs11_path));
					cryptos.put(CryptoToken.P11_HARD_CRYPT, new HardCryptoToken());
				} catch (IOException e) {
					// The IOException is logged, not thrown, and the type stays unregistered
					// unless an earlier call stored it.
					logger.error("Add GFAPKCS11 Provider error!",e);
				}
			}
		}
	}
}
