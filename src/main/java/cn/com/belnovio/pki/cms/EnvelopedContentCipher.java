package cn.com.belnovio.pki.cms;

import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.PKICryptoException;
import cn.com.belnovio.pki.crypto.params.CipherParams;

import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 内容加解密接口
 * EnvelopedData内容加解密接口
 * 
 */
public class EnvelopedContentCipher {
	
	/**
	 * The session key is fixed at construction and serves both methods. The cipher name handed to
	 * CipherParams is the key's own getAlgorithm() string, upper-cased.
	 */
	SecretKey secretKey = null; //会话密钥
	CryptoToken token = null;
	
	public EnvelopedContentCipher(CryptoToken token,SecretKey secretKey){
		this.token = token;
		this.secretKey = secretKey;
	}
	
	/**
	 * 生成内容加密信息
	 * @param content	明文数据
	 * @return 加密后的内容、内容类型、算法等信息。
	 */
	public EncryptedContentInfo encryptedContentInfo(byte[] content){
    	// This identifier names the session key's cipher in the ECB mode CipherParams runs it in, with
    	// no parameters. decryptedContentInfo never reads it and relies on the stored key.
    	String cipherName = secretKey.getAlgorithm().toUpperCase();
    	DERObjectIdentifier cipherOID = null;
    	if (cipherName.equals(CipherParams.CIPHER_AES))
    		cipherOID = secretKey.getEncoded().length == 16 ? NISTObjectIdentifiers.id_aes128_ECB
    				: secretKey.getEncoded().length == 24 ? NISTObjectIdentifiers.id_aes192_ECB : NISTObjectIdentifiers.id_aes256_ECB;
    	else if (cipherName.equals(CipherParams.CIPHER_DES))
    		cipherOID = OIWObjectIdentifiers.desECB;
    	else if (cipherName.equals(CipherParams.CIPHER_DESEDE))
    		cipherOID = OIWObjectIdentifiers.desEDE;
    	else if (cipherName.equals(CipherParams.CIPHER_RC4))
    		cipherOID = PKCSObjectIdentifiers.encryptionAlgorithm.branch("4");
    	AlgorithmIdentifier contentEncryptionAlgorithm = new AlgorithmIdentifier(cipherOID);
		try {
			CipherParams cipherParams = CipherParams.getInstance(cipherName, secretKey);
            byte[] enData = token.encrypt(cipherParams,content);
        	ASN1OctetString  encryptedContent = new DEROctetString(enData);
        	return new EncryptedContentInfo(PKCSObjectIdentifiers.data, contentEncryptionAlgorithm, encryptedContent);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (PKICryptoException e) {
			e.printStackTrace();
		}
		// Reached only after a caught failure, so callers get null instead of an exception.
		return null;
	}
	
	/**
	 * 解密对应EncryptedContentInfo的内容信息encryptedContentInfo
	 * @param encryptedContentInfo	信封数据内对一个的内容信息，数据、算法等信息。
	 * @return 解密结果
	 */
	public byte[] decryptedContentInfo(EncryptedContentInfo encryptedContentInfo){
		try {
			CipherParams cipherParams = CipherParams.getInstance(secretKey.getAlgorithm().toUpperCase(), secretKey);
			// Only the encrypted octets are used; the content type and algorithm identifier are
			// ignored. Encrypted content is optional in CMS, so a structure without it fails here
			// with an uncaught NullPointerException.
			ASN1OctetString encryptedContent = encryptedContentInfo.getEncryptedContent();
			return token.decrypt(cipherParams,encryptedContent.getOctets());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (PKICryptoException e) {
			e.printStackTrace();
		}
		   
		// Any caught failure ends here, so callers must check for null.
		return null;
	}
}
