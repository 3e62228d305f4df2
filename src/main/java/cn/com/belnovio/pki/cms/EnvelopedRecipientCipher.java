/*
 * Wraps a symmetric session key for one certificate holder as a CMS KeyTransRecipientInfo, and
 * unwraps it again with the holder's private key. toRecipientInfo names the recipient by issuer
 * and serial number, picks RSA PKCS or SM2 from the public key's type, and has the CryptoToken
 * encrypt the key's encoded bytes. getSecretKey picks the matching cipher from the private key's
 * type and decrypts those bytes back into a key. Either method prints a crypto failure and returns
 * null instead of throwing.
 */
package cn.com.belnovio.pki.cms;

import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.PKICryptoException;
import cn.com.belnovio.pki.crypto.params.CipherParams;
import cn.com.belnovio.pki.sm2.SM2ObjectIdentifiers;
import cn.com.belnovio.pki.x509.cert.X509Cert;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 数字信封接收人用户相关操作接口
 * 数字信封数据的产生和接受采用的接收人的证书
 * 
 */
public class EnvelopedRecipientCipher {

	/**
	 * Holds the certificate passed to the latest toRecipientInfo call; getSecretKey never reads
	 * it.
	 */
	X509Cert cert = null;
	CryptoToken token = null;
	
	public EnvelopedRecipientCipher(CryptoToken token){
		this.token = token;
	}
	
	/**
	 * 根据接受方证书生成接收人信息
	 * @param cert	接收人证书
	 * @param key 会话密钥
	 * @return 接收人中的RecipientInfo对象
	 */
	public RecipientInfo toRecipientInfo(X509Cert cert,Key key){
		this.cert = cert;
		// The issuer DN and the certificate serial number together form the CMS identifier for
		// this recipient.
		IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(new X500Name(this.cert.getIssuerDN()),this.cert.getX509Certificate().getSerialNumber());
		RecipientIdentifier rid = new RecipientIdentifier(issuerAndSerialNumber);
		AlgorithmIdentifier keyEncryptionAlgorithm = null;
		// Any public key that is not RSA is labelled SM2 here and encrypted with SM2 below, so key
		// type alone decides both; the two checks must stay in step.
		if(cert.getPublicKey() instanceof RSAPublicKey) {
			keyEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
		}else{
			keyEncryptionAlgorithm = new AlgorithmIdentifier(SM2ObjectIdentifiers.sm2, new DERNull());
		}
		ASN1OctetString encryptedKey;
		try {
			CipherParams cipherParams = null;
			if(cert.getPublicKey() instanceof RSAPublicKey){
				cipherParams = CipherParams.getInstance(CipherParams.CIPHER_RSA_PKCS, cert.getPublicKey());
			}else{
				cipherParams = CipherParams.getInstance(CipherParams.CIPHER_SM2, cert.getPublicKey());
			}
			// The session key goes out as its raw encoded bytes, e.g. 16 bytes for an AES-128 key.
			byte[] enData = token.encrypt(cipherParams,key.getEncoded());
			encryptedKey = new DEROctetString(enData);
			KeyTransRecipientInfo info = new KeyTransRecipientInfo(rid, keyEncryptionAlgorithm, encryptedKey);
			return new RecipientInfo(info);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (PKICryptoException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 从RecipientInfo中取出信封数据中的会话秘钥
	 * @param recipientInfo	需要解密的RecipientInfo对象
	 * @param prvKey	用户私钥
	 * @param bekalg	会话密钥算法标识
	 * @return 会话密钥，及对会话秘钥解密完成。
	 */
	public SecretKey getSecretKey(RecipientInfo recipientInfo,PrivateKey prvKey,String bekalg){
		CipherParams cipherParams = null;
		try {
			// The cipher follows the private key's type, not the keyEncryptionAlgorithm stored in
			// the RecipientInfo.
			if(prvKey instanceof RSAPrivateKey){
				cipherParams = CipherParams.getInstance(CipherParams.CIPHER_RSA_PKCS, prvKey);
			}else{
				cipherParams = CipherParams.getInstance(CipherParams.CIPHER_SM2, prvKey);
			}
			// Only key-transport entries are handled; any other RecipientInfo choice makes this
			// cast throw ClassCastException, which is not caught here.
			KeyTransRecipientInfo info = (KeyTransRecipientInfo)recipientInfo.getInfo();
			byte[] enData = token.decrypt(cipherParams,info.getEncryptedKey().getOctets());
			// bekalg only labels the decrypted bytes and their length is not checked against it,
			// so the caller must pass the algorithm the sender used, e.g. 16 bytes with "AES" give
			// an AES-128 key.
			return new SecretKeySpec(enData, bekalg);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (PKICryptoException e) {
			e.printStackTrace();
		}
		return null;
	}	
}
