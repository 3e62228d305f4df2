package cn.com.belnovio.pki.crypto;

import cn.com.belnovio.pki.crypto.params.CipherParams;
import cn.com.belnovio.pki.crypto.params.DigestParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyParams;
import cn.com.belnovio.pki.crypto.params.MACParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;

import java.security.KeyPair;

import javax.crypto.SecretKey;

/**
 * 加密工具类接口
 * 密码工具接口定义了对称或非对称密码系统中密钥生成、签名验签、数据的加解密等基本算法的访问和使用。
 *
 */
public interface CryptoToken {

	/**
	 * These type names are the only values CryptoTokenManager.getCryptoToken accepts.
	 * Implementations may report some failures as null or false instead of PKICryptoException, as
	 * BCSoftCryptoToken.generatorKeyPair does for a missing provider.
	 */
	public static final String BC_SOFT_CRYPT = "SoftToken";  //软件BC加密机
	public static final String P11_HARD_CRYPT = "HardToken"; //p11加密机
	
	/**
	 * Selects SMSoftCryptoToken; the manager registers the SM_PROVDER provider first if it is
	 * absent.
	 */
	public static final String SM_SOFT_CRYPT = "SMToken";//软件secboxSM加密机
	/**
	 * This must match the name BouncyCastleProvider registers, "BC". The manager checks for that
	 * name before adding the provider, and BCSoftCryptoToken passes it to getInstance.
	 */
	public static final String SOFT_PROVDER = "BC"; //BC Provider
	public static final String HARD_PROVDER = "GFA-PKCS11"; //p11 Provider
	
	/**
	 * The manager looks up this name to decide whether SMCryptoProvider still needs registering.
	 */
	public static final String SM_PROVDER = "SM"; //secboxSM Provider
	
    /**
     * 计算MAC值
     * 计算密钥secretKey对原文source的MAC值，并返回。
     * @param source     需要进行的MAC的源文信息
     * @param params     密钥等参数
     * @return         经过密钥后得到的MAC值。
     * @exception PKICryptoException：密码算法操作时出现的异常。
     */
	public byte[] mac(byte[] source,MACParams params) throws PKICryptoException;
    
    /**
     * 验证MAC值
     * source 源文信息
     * params  密钥等参数
     * macdata 源文信息的MAC值
     * @return  如果匹配返回true，不匹配返回false
     * 
     * @exception PKICryptoException：密码算法操作时出现的异常。
     */
    public boolean verifyMac(byte[] source, byte[] macdata, MACParams params) throws PKICryptoException;

    /**
     * 生成对称密钥
     * @param params 生成密钥的参数
     * @return 对称密钥
     * @throws PKICryptoException
     */
    public SecretKey generatorKey(GeneratorKeyParams params) throws PKICryptoException;
    
    /**
     * 生成公私钥对
     * @param params 生成密钥对的参数
     * @return KeyPair
     */
    public KeyPair generatorKeyPair(GeneratorKeyPairParams params) throws PKICryptoException;
    
    /**
     * 数字签名
     * @param params
     * @param source  
     * @return
     * @throws PKICryptoException
     */
    public byte[] sign(SignParams params,byte[] source) throws PKICryptoException;

    /**
     * 验证签名的正确性
     * @param params
     * @param source
     * @param signData
     * @return
     * @throws PKICryptoException
     */
    public boolean verifySign(VerifySignParams params,byte[] source,byte[] signData) throws PKICryptoException;
    
    /**
     * 数据加密
     * @param params
     * @param sourceData
     * @return 加密数据
     * @throws PKICryptoException
     */
    public byte[] encrypt(CipherParams params,byte[] sourceData) throws PKICryptoException;

    /**
     * 数据解密
     * @param params
     * @param secretData
     * @return 解密数据
     * @throws PKICryptoException
     */
    public byte[] decrypt(CipherParams params,byte[] secretData) throws PKICryptoException;
    
    /**
     * 计算摘要值
     * @param source
     * @param params
     * @return
     * @throws PKICryptoException
     */
    public byte[] digest(byte[] source,DigestParams params) throws PKICryptoException;
}
