/*
 * Hex-dump helpers. getHexBuf dumps only the readable bytes and leaves the buffer's indices
 * unchanged.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * 转换工具
 */
public final class ConverUtil {

    private ConverUtil() {
    }

    public static String getHexBytes(byte[] bytes) {
        return CoderUtil.getHexBytes(bytes);
    }

    /**
     * 可读部分的16进制，不移动读索引
     */
    public static String getHexBuf(ByteBuf buf) {
        return ByteBufUtil.hexDump(buf);
    }
}
