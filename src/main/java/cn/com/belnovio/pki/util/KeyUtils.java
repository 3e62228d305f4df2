/*
 * Rebuilds Java key objects from encoded bytes through the Bouncy Castle provider registered under
 * the name "BC". Private keys are read as PKCS#8 and public keys as X.509 SubjectPublicKeyInfo,
 * with the algorithm name cut from the key type's text. Both methods reject key types outside
 * their two allowed values before doing any work. Every checked failure is printed, logged and
 * rethrown as a ConvertKeyException that keeps the cause.
 */
package cn.com.belnovio.pki.util;

import cn.com.belnovio.pki.ConvertKeyException;
import cn.com.belnovio.pki.KeyType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 密钥转换工具类
 */
public class KeyUtils {

    private static Logger logger = LoggerFactory.getLogger(KeyUtils.class);

    /**
     * 将bytes 数组转换为 私钥
     * 
     * @param keyType
     *            密钥类型
     * @param key
     *            密钥的二进制数据
     * @return
     */
    public static PrivateKey convertPrivateKey(KeyType keyType, byte[] key)
            throws ConvertKeyException {
        logger.debug("convert private key , the key type is" + keyType);
        // Only RSA_PRIVATE_KEY and ECDSA_PRIVATE_KEY pass; a null keyType fails here with
        // NullPointerException rather than ConvertKeyException.
        if (!keyType.equals(KeyType.RSA_PRIVATE_KEY)
                && !keyType.equals(KeyType.ECDSA_PRIVATE_KEY)) {
            throw new ConvertKeyException(
                    "convert private key error , the key type is" + keyType);
        }
        PrivateKey prvKey = null;
        try {
            // Takes the key type's text up to its first underscore, so a type printed as
            // RSA_PRIVATE_KEY selects "RSA" and one printed as ECDSA_PRIVATE_KEY selects "ECDSA".
            String alg = keyType.toString().substring(0,
                    keyType.toString().indexOf("_"));

            if (KeyType.ECDSA_PRIVATE_KEY.equals(keyType)) {
                // For EC keys the bytes are first read as a DER sequence and wrapped in
                // PrivateKeyInfo, so input that is not a sequence fails here with IOException or
                // ClassCastException before reaching the key factory.
                ByteArrayInputStream bin = new ByteArrayInputStream(key);
                ASN1InputStream ain = new ASN1InputStream(bin);
                DERSequence seq = (DERSequence) ain.readObject();
                PrivateKeyInfo priv = new PrivateKeyInfo(seq);
                PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(key);
                // The "BC" provider must be registered with java.security.Security, otherwise
                // NoSuchProviderException is thrown.
                KeyFactory f = KeyFactory.getInstance(alg, "BC");
                prvKey = f.generatePrivate(privSpec);
            } else {
                KeyFactory kf = KeyFactory.getInstance(alg, "BC");
                // The RSA path hands the raw bytes straight to the PKCS#8 spec with no prior ASN.1
                // parse.
                PKCS8EncodedKeySpec p8KeySpec = new PKCS8EncodedKeySpec(key);
                prvKey = kf.generatePrivate(p8KeySpec);
            }

            return prvKey;
        } catch (IOException e) {
            // Each catch prints the trace, logs it and rethrows with the key type in the message;
            // the four blocks differ only in the exception they catch.
            e.printStackTrace();
            logger.error(e.getLocalizedMessage(), e);
            throw new ConvertKeyException(
                    "convert private key error , the key type is" + keyType, e);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            logger.error(e.getLocalizedMessage(), e);
            throw new ConvertKeyException(
                    "convert private key error , the key type is" + keyType, e);
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            logger.error(e.getLocalizedMessage(), e);
            throw new ConvertKeyException(
                    "convert private key error , the key type is" + keyType, e);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            logger.error(e.getLocalizedMessage(), e);
            throw new ConvertKeyException(
                    "convert private key error , the key type is" + keyType, e);
        }

    }

    /**
     * 将bytes 数组转换为 公钥
     * 
     * @param keyType
     *            密钥类型
     * @param key
     *            密钥的二进制数据
     */
    public static PublicKey convertPublicKey(KeyType keyType, byte[] key)
            throws ConvertKeyException {
        // Mirrors the private-key check, passing only RSA_PUBLIC_KEY and ECDSA_PUBLIC_KEY.
        if (!keyType.equals(KeyType.RSA_PUBLIC_KEY)
                && !keyType.equals(KeyType.ECDSA_PUBLIC_KEY)) {
            throw new ConvertKeyException(
                    "convert public key error , the key type is" + keyType);
        }
        PublicKey pubKey = null;
        try {
            String alg = keyType.toString().substring(0,
                    keyType.toString().indexOf("_"));

            if (KeyType.ECDSA_PRIVATE_KEY.equals(keyType)) {
                ByteArrayInputStream bin = new ByteArrayInputStream(key);
                ASN1InputStream ain = new ASN1InputStream(bin);
                DERSequence seq = (DERSequence) ain.readObject();
                X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(key);
                KeyFactory f = KeyFactory.getInstance(alg, "BC");
                pubKey = f.generatePublic(pubSpec);
            } else {
                KeyFactory kf = KeyFactory.getInstance(alg, "BC");
                // Public keys are decoded from the X.509 SubjectPublicKeyInfo encoding.
                X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(key);
                pubKey = kf.generatePublic(pubSpec);
            }

            return pubKey;
        } catch (IOException e) {
            // Failures are handled the same way as in convertPrivateKey, with "public" in the
            // message.
            e.printStackTrace();
            logger.error(e.getLocalizedMessage(), e);
            throw new ConvertKeyException(
                    "convert public key error , the key type is" + keyType, e);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            logger.error(e.getLocalizedMessage(), e);
            throw new ConvertKeyException(
                    "convert public key error , the key type is" + keyType, e);
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            logger.error(e.getLocalizedMessage(), e);
            throw new ConvertKeyException(
                    "convert public key error , the key type is" + keyType, e);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            logger.error(e.getLocalizedMessage(), e);
            throw new ConvertKeyException(
                    "convert public key error , the key type is" + keyType, e);
        }
    }
}
