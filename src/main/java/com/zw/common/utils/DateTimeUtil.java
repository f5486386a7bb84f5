/*
 * Current epoch time truncated to whole seconds, for second-based comparisons.
 */
package com.zw.common.utils;

/**
 * 时间工具
 */
public final class DateTimeUtil {

    private DateTimeUtil() {
    }

    /**
     * 当前时间，秒
     */
    public static long getNowSecondTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
