/*
 * Builds random serial strings of a set length by drawing characters from a seed alphabet with one
 * SecureRandom shared by all instances. Callers size the generator through a constructor, may set
 * an alphabet and prefix, then call getSernoStr or getSerno. Without a prefix the first character
 * comes from '1' to '7', so with the default hex alphabet and length 32 the value lies between 0x1
 * followed by 31 hex digits and just below 0x8 followed by 31 zeros.
 */
package cn.com.belnovio.pki.util;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * 序列号生成器
 * 
 */
public class SerialNumberGenerator {

    /**
     * 序列号默认长度
     */
    private final static int SERIAL_NUMBER = 32;

    /**
     * 生成序列号因子
     */
    private final static char[] DEFAULT_SEED = new char[] { '1', '2', '3',
        '4', '5', '6', '7', '8', '9', '0', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * 序列号第一位
     */
    private final static char[] SERNO_0 = new char[] { '1', '2', '3', '4', '5',
        '6', '7' };

    /**
     * 随机数源
     */
    private final static SecureRandom RANDOM = new SecureRandom();

    /**
     * 序列号长度
     */
    private int length = SERIAL_NUMBER;

    /**
     * 生成序列号因子
     */
    private char[] seed = DEFAULT_SEED;

    /**
     * 前缀
     */
    private char[] prefix = null;

    /**
     * 构造方法
     * 
     * @param length
     *            序列号长度
     */
    public SerialNumberGenerator(final int length) {
        // Without a prefix the length must be at least 1, because one position is kept for the
        // leading digit.
        this.length = length;
    }

    /**
     * 空的构造方法
     */
    public SerialNumberGenerator() {

    }

    /**
     * 设置生成序列号因子
     * 
     * @param seed
     */
    public void setSeed(char[] seed) {
        // The array is kept by reference, so later changes to it by the caller appear in new
        // serials.
        this.seed = seed;
    }

    /**
     * 设置序列号前缀
     */
    public void setPrefix(final char[] prefix) {
        this.prefix = prefix;
    }

    /**
     * 获取序列号
     * 
     * @return 生成的序列号
     */
    public String getSernoStr() {
        StringBuffer sernoBuffer = new StringBuffer();
        //设置了前缀
        if (prefix != null) {
            // A prefix exactly as long as length is allowed, and then no random characters follow.
            if (prefix.length > length) {
                throw new IllegalArgumentException(
                        "The prefix length [" + prefix.length + "] "
                                + "greater than serial number length ["
                                + length + "]");
            }
            sernoBuffer.append(prefix);
            // With length 32 and prefix "AB" this appends 30 random characters.
            sernoBuffer.append(generator(length - prefix.length));
        } else {
            //没有前缀，首位随机生成七个可能的值。
            int r0 = RANDOM.nextInt(SERNO_0.length);
            sernoBuffer.append(SERNO_0[r0]);
            sernoBuffer.append(generator(length - 1));
        }

        return sernoBuffer.toString();
    }

    /**
     * 随机字符生成器
     * 
     * @param tempLength
     * @return
     */
    private char[] generator(int tempLength) {
        char[] temp = new char[tempLength];
        for (int i = 0; i < tempLength; i++) {
            int r = RANDOM.nextInt(seed.length);
            temp[i] = seed[r];
        }
        return temp;
    }

    /**
     * 获取序列号
     * 
     * @return BigInteger 序列号
     */
    public BigInteger getSerno() {
        try {
            // Returns null instead of throwing when the string is not valid hex, e.g. with a
            // non-hex seed or prefix.
            return new BigInteger(getSernoStr(), 16);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
