/*
 * Reads whole Redis hashes through one JedisPool built from the configured host and port. Each
 * call borrows a connection, selects the requested database, reads, and returns the connection to
 * the pool. Any failure is logged and turned into null, while a missing key gives the empty map
 * from hgetAll.
 */
package com.zw.common.redis;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * redis操作
 */
@Component
public class RedisHelper {

    private static final Logger log = LoggerFactory.getLogger(RedisHelper.class);

    private final JedisPool jedisPool;

    public RedisHelper(@Value("${redis.host}") String host, @Value("${redis.port}") int port) {
        this.jedisPool = new JedisPool(host, port);
    }

    /**
     * @return hash的全部字段，redis不可用时null
     */
    public Map<String, String> getHashAllValues(String key, int dbIndex) {
        // Try-with-resources returns the connection to the pool. select runs on every call because
        // a pooled connection keeps whatever database it last used.
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.select(dbIndex);
            return jedis.hgetAll(key);
        } catch (Exception e) {
            log.error("读取redis:{}失败:{}", key, e.getMessage());
            return null;
        }
    }
}
