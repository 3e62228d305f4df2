package cn.com.belnovio.pki.crypto;

/**
 * PKCS#11 attributes for a key pair made on a hard token. GeneratorKeyPairParams carries an
 * instance of this type; no caller reads a member of it.
 */
public class P11Attribute {
}
