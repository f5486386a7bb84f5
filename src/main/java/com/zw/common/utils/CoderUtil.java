/*
 * Static helpers that read fixed-size fields from ByteBufs and turn strings into fixed-length GBK
 * or ASCII byte arrays. The read methods advance the buffer's reader index. The write helpers
 * treat null as an empty string.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 编解码工具
 */
public final class CoderUtil {

    /**
     * Looked up by name once when the class loads.
     */
    private static final Charset GBK = Charset.forName("GBK");

    private CoderUtil() {
    }

    /**
     * 读取len个字节
     */
    public static byte[] getBytes(ByteBuf buf, int len) {
        byte[] bytes = new byte[len];
        // Throws IndexOutOfBoundsException when fewer than len bytes are readable.
        buf.readBytes(bytes);
        return bytes;
    }

    public static String getHexBytes(byte[] bytes) {
        return ByteBufUtil.hexDump(bytes);
    }

    /**
     * 读取len个字节的GBK字符串
     */
    public static String getGBKString(ByteBuf buf, int len) {
        return new String(getBytes(buf, len), GBK);
    }

    /**
     * 读取无符号WORD
     */
    public static int getShort(ByteBuf buf) {
        // Big-endian, giving a value from 0 to 65535.
        return buf.readUnsignedShort();
    }

    /**
     * 读取无符号BYTE
     */
    public static int getByte(ByteBuf buf) {
        return buf.readUnsignedByte();
    }

    public static byte[] GBKStringToBytes(String str) {
        return str == null ? new byte[0] : str.getBytes(GBK);
    }

    /**
     * 定长GBK字符串，不足位数在末尾补0
     */
    public static byte[] GBKStringToBytesByLen(String str, int len) {
        // Arrays.copyOf pads with zeros or truncates at len bytes, which can split a two-byte GBK
        // character. For example, "ZW001" with len 7 gives five bytes and two zeros.
        return Arrays.copyOf(GBKStringToBytes(str), len);
    }

    /**
     * 定长ASCII字符串，不足位数在末尾补0
     */
    public static byte[] ASCIIToBytesByLen(String str, int len) {
        // Characters outside ASCII are encoded as '?' by getBytes.
        return Arrays.copyOf(asciiBytes(str), len);
    }

    /**
     * 定长ASCII字符串，不足位数在前面补0
     */
    public static byte[] asciioPreBytesByLen(String str, int len) {
        // Right-aligns the bytes. For example, "123" with len 5 gives two zero bytes and then the
        // three digits. A longer string keeps only its first len bytes.
        byte[] src = asciiBytes(str);
        byte[] bytes = new byte[len];
        int size = Math.min(src.length, len);
        System.arraycopy(src, 0, bytes, len - size, size);
        return bytes;
    }

    private static byte[] asciiBytes(String str) {
        return str == null ? new byte[0] : str.getBytes(StandardCharsets.US_ASCII);
    }
}
