/*
 * Shared logging helper for link errors. It passes the cause last so SLF4J also prints its stack
 * trace. A null cause throws.
 */
package com.zw.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 公共处理
 */
public final class ConstantUtil {

    private static final Logger log = LoggerFactory.getLogger(ConstantUtil.class);

    private ConstantUtil() {
    }

    /**
     * 记录链路异常
     */
    public static void linkErrorColse(String link, String channel, Throwable cause) {
        log.error("{}链路异常,关闭:{},{}", link, channel, cause.getMessage(), cause);
    }
}
