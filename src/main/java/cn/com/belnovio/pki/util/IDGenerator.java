/*
 * Static entry points that build certificate serial numbers, authorization codes and random UUID
 * strings. The serial and authorization-code methods each create a fresh SerialNumberGenerator,
 * sized and given a character set from PKIConfig, so their output depends entirely on those
 * settings.
 */
package cn.com.belnovio.pki.util;

import cn.com.belnovio.pki.PKIConfig;

import java.math.BigInteger;
import java.util.UUID;

/**
 * ID 生成器
 */
public class IDGenerator {

    /**
     * 获取证书序列号 String
     * 
     * @return
     */
    public static String getCertSeroStr() {
        SerialNumberGenerator generator = new SerialNumberGenerator(
                PKIConfig.getCertSerialNumberLength());
        generator.setSeed(PKIConfig.getCertSerialNumberSeed().toCharArray());
        return generator.getSernoStr();
    }

    /**
     * 获取证书序列号 BigIntger
     * 
     * @return
     */
    public static BigInteger getCertSero16() {
        // Parses the serial string as hex, so the configured serial seed must hold only hex digits
        // or a NumberFormatException results.
        return new BigInteger(getCertSeroStr(), 16);
    }

    /**
     * 生成授权码
     * 
     * @return
     */
    public static String getAuthCodeStr() {
        SerialNumberGenerator generator = new SerialNumberGenerator(
                PKIConfig.getAuthCodeLength());
        generator.setSeed(PKIConfig.getAuthCodeSeed().toCharArray());
        return generator.getSernoStr();
    }

    /**
     * 获取唯一ID
     * 
     * @return
     */
    public static String getID() {
        return UUID.randomUUID().toString();
    }
}
