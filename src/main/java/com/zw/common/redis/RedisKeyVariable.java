/*
 * Redis key templates to be filled with String.format. The class cannot be instantiated.
 */
package com.zw.common.redis;

/**
 * redis key
 */
public final class RedisKeyVariable {

    /**
     * 监控对象信息(hash)，%s为监控对象id
     */
    public static final String MONITOR_INFO_UUID = "%s_monitor_info";

    private RedisKeyVariable() {
    }
}
