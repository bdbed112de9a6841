/*
 * Reversibly turns a string into a marked ticket and back. encode writes "EM", the version "01",
 * then each UTF-8 byte as two letters A–P, one letter per 4 bits, taking bytes alternately from
 * the end and the start. decode checks the mark and version and undoes that order.
 */
package com.lenovo.lsf.lds;

import java.io.UnsupportedEncodingException;

/**
 * EM编码V1
 */
public class LDSCodecV1 {

    private LDSCodecV1() {
    }

    /** 版本游标 */
    private static final String VERSION = "01"; // 占两字节

    /** EM标识 */
    private static final String MARK = "EM";

    /** 4位二进制数到字符的映射,所有映射字符可组成一个字符串 */
    private static final char[] FOUR_BIT_CHAR_DIC = "ABCDEFGHIJKLMNOP".toCharArray();

    /**
     * 编码
     * 
     * @param plainString 原始参数信息
     * @return 编码之后生成的票据信息
     * @throws UnsupportedEncodingException 异常
     */
    public static String encode(String plainString) throws UnsupportedEncodingException {
        // Null and empty input come back unchanged, with no mark or version added.
        if (plainString == null || plainString.isEmpty()) {
            return plainString;
        }

        // 返回值内容区长度为编码前的2倍
        StringBuilder encodeBuffer = new StringBuilder();
        encodeBuffer.append(MARK);
        encodeBuffer.append(VERSION);
        byte[] plainBytes = plainString.getBytes("UTF-8");
        int plainBytesSize = plainBytes.length;

        // Pairs the i-th byte from the end with the i-th from the start, end first. For "abc"
        // (0x61 0x62 0x63) the loop runs once and writes 0x63 as "GD", then 0x61 as "GB".
        for (int offset = 0; offset < plainBytesSize / 2; offset++) {
            appendByteChar(encodeBuffer, plainBytes[plainBytesSize - offset - 1]);
            appendByteChar(encodeBuffer, plainBytes[offset]);
        }

        // 处理最后一字节的数据，当数据长为奇数时才需要处理
        if (plainBytesSize % 2 != 0) {
            // With an odd length the middle byte is written last, so "abc" ends with "GC" and
            // encodes to "EM01GDGBGC".
            appendByteChar(encodeBuffer, plainBytes[plainBytesSize / 2]);
        }

        return encodeBuffer.toString();
    }

    /**
     * 解码
     * 
     * @param encodeString 票据信息
     * @return 解码之前原始参数信息
     * @throws UnsupportedEncodingException 异常
     */
    public static String decode(String encodeString) throws UnsupportedEncodingException {
        // Input that is null, shorter than the four-character header, or lacking "EM" is treated
        // as not encoded and returned as is.
        if (encodeString == null || encodeString.length() < MARK.length() + VERSION.length()
                || !encodeString.startsWith(MARK)) {
            return encodeString;
        }

        // A bare header decodes to the empty string before the version is checked.
        if (encodeString.length() == MARK.length() + VERSION.length()) {
            return "";
        }

        // 版本检测
        String version = encodeString.substring(MARK.length(), MARK.length() + VERSION.length());
        if (!VERSION.equals(version)) {
            throw new UnsupportedEncodingException("Bad EM version :" + version);
        }

        // 内容区域
        String contentString = encodeString.substring(MARK.length() + VERSION.length());
        char[] contentCahrs = contentString.toCharArray();

        // 去掉标识和版本号后，编码之前数据的字节数组
        int plainBytesSize = contentCahrs.length / 2;
        byte[] plainBytes = new byte[plainBytesSize];

        // Mirrors encode: pair i holds the end byte at letter pair 2i and the start byte at 2i+1.
        // For "GDGBGC" (3 bytes), byte 0 comes from "GB" and byte 2 from "GD".
        for (int offset = 0; offset < plainBytesSize / 2; offset++) {
            plainBytes[offset] = getCharAt(contentCahrs, offset * 2 + 1);
            plainBytes[plainBytesSize - offset - 1] = getCharAt(contentCahrs, offset * 2);
        }

        // 处理最后一字节的数据，当数据长为奇数时才需要处理
        if (plainBytesSize % 2 != 0) {
            // The middle byte sits in the last letter pair, index plainBytesSize - 1, for example
            // pair 2 "GC" for three bytes.
            plainBytes[plainBytesSize / 2] = getCharAt(contentCahrs, plainBytesSize - 1);
        }

        return new String(plainBytes, "UTF-8");
    }

    /**
     * 获取相应下标的字节（由两个字符组成）
     * 
     * @param contentCahrs
     * @param offset
     * @return
     */
    private static byte getCharAt(char[] contentCahrs, int offset) {
        offset = offset * 2;
        // offset counts letter pairs and is doubled to a char index. Each letter minus 'A' gives a
        // nibble, so "GD" is 6<<4 + 3 = 0x63; values above 127 wrap to negative bytes.
        return (byte) (((contentCahrs[offset] - FOUR_BIT_CHAR_DIC[0]) << 4) + (contentCahrs[offset + 1] - FOUR_BIT_CHAR_DIC[0]));
    }

    /**
     * 添加byte字符
     * 
     * @param encodeBuffer 用于保存生成内容的StringBuilder实例
     * @param inputByte 输入值
     */
    private static void appendByteChar(StringBuilder encodeBuffer, byte inputByte) {
        // Masking first keeps negative bytes in 0–255, so both nibbles index the 16-letter table.
        int iv = inputByte & 0xFF; // 转换为无符号值
        encodeBuffer.append(FOUR_BIT_CHAR_DIC[iv >> 4]);
        encodeBuffer.append(FOUR_BIT_CHAR_DIC[iv & 0x0F]);
    }
}
