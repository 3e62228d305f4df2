package cn.com.belnovio.pki.keystore;

/**
 * The key store types PKIKeyStore makes; toString() is the KeyStore type name.
 */
public enum KeyStoreType {
	PKCS12, BKS, UBER
}
