/*
 * Holds process-wide static state for forwarding: on/off flags per task, failure counts per
 * platform, and two Caffeine caches that mark a platform as paused for one minute or dropped for
 * ten. addFailCount moves a platform into those windows as failures pile up, cleanFailCount resets
 * it, and checkDiscard and checkDiscardOne tell senders whether to hold back. The caches are only
 * built in initCache, so the static methods that use them need this bean to be initialized first;
 * the removal listener looks the platform up in SystemCache only to log.
 */
package com.zw.eurekaclient.component;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.zw.common.domain.db.ThirdPlatForm;
import com.zw.common.utils.DateTimeUtil;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 一些系统缓存参数
 */
@Component
public class ForwardCache {

    private static final Logger log = LoggerFactory.getLogger(ForwardCache.class);
    public static long SEND_MESSAGE_LAST_TIME = DateTimeUtil.getNowSecondTimestamp();// 指令发送最近时间
    public static Map<String, Boolean> FORWARD_TASK_STATUS = new ConcurrentHashMap<>();// 转发任务总开关
    public static Map<String, Integer> SEND_MESSAGE_FAIL_COUNT = new ConcurrentHashMap<>();// 平台接入点失败次数
    /**
     * The loader createTime returns null, so get never stores anything and an entry exists only
     * after a put in the last ten minutes.
     */
    public static LoadingCache<String, Long> PLATFORM_SEND_TIME_CACHE_10; // 平台指令丢弃时间
    public static LoadingCache<String, Long> PLATFORM_SEND_TIME_CACHE_1; //平台指令暂停时间


    @Autowired
    private SystemCache systemCache;

    @PostConstruct
    public synchronized void initCache() {
        try {
            // Every removal, whether by size, replacement, explicit invalidation or expiry, goes
            // to invalidatePlatform with the window length so the log can name it.
            PLATFORM_SEND_TIME_CACHE_1 = Caffeine.newBuilder().maximumSize(1000).expireAfterWrite(1,TimeUnit.MINUTES).recordStats()
                    .removalListener((key, value, cause) -> invalidatePlatform((String) key, 1, cause)).build(this::createTime);
            PLATFORM_SEND_TIME_CACHE_10 = Caffeine.newBuilder().maximumSize(1000).expireAfterWrite(10,TimeUnit.MINUTES).recordStats()
                    .removalListener((key, value, cause) -> invalidatePlatform((String) key, 10, cause)).build(this::createTime);
        } catch (Exception ignored) {
        }
    }


    private void invalidatePlatform(String platformId, int minute, RemovalCause cause) {
        ThirdPlatForm third = systemCache.getPlatform(platformId);
        if (Objects.isNull(third)){
            return;
        }
        // Only a put over an existing key reports REPLACED; explicit invalidation and expiry reach
        // the last branch and are logged as resumed.
        if (Objects.equals(cause.name(), "SIZE")) {
            log.error("平台:{}-{}超过限制数量，自动清除", third.getDescription(),cause);
        } else if (Objects.equals("REPLACED", cause.name())) {
            log.error("平台:{}-暂停:{}分钟指令发送，已连续失败:{}条", third.getDescription(), minute, SEND_MESSAGE_FAIL_COUNT.getOrDefault(platformId, 0));
        } else {
            log.error("{}-恢复:{}分钟指令发送",third.getDescription(), minute);
        }
    }

    /**
     * Synchronized so that reading, incrementing and storing the count, and choosing a window,
     * happen as one step per call.
     */
    public static synchronized void addFailCount(String platformId) {
        int count = SEND_MESSAGE_FAIL_COUNT.getOrDefault(platformId, 0);
        count++;
        SEND_MESSAGE_FAIL_COUNT.put(platformId, count);
        // Worked counts: 101 to 199 open the one-minute window if none is open; 201 and above open
        // the ten-minute window unless it is already open, and end the one-minute window. A count
        // of exactly 100 or 200 changes nothing. The count is not reset on expiry, so after the
        // ten-minute window lapses, the next failure reopens it at once.
        if (count < 200 && count > 100 && Objects.isNull(PLATFORM_SEND_TIME_CACHE_1.get(platformId))) {
            PLATFORM_SEND_TIME_CACHE_1.put(platformId, DateTimeUtil.getNowSecondTimestamp());
        } else if (count > 200 && !checkDiscard(platformId)) {
            PLATFORM_SEND_TIME_CACHE_10.put(platformId, DateTimeUtil.getNowSecondTimestamp());
            PLATFORM_SEND_TIME_CACHE_1.invalidate(platformId);
        }
    }

    /**
     * Resets the count and ends both windows, synchronized like addFailCount so neither undoes
     * the other. The removal listener logs this as resumed.
     */
    public static synchronized void cleanFailCount(String platformId) {
        SEND_MESSAGE_FAIL_COUNT.remove(platformId);
        PLATFORM_SEND_TIME_CACHE_1.invalidate(platformId);
        PLATFORM_SEND_TIME_CACHE_10.invalidate(platformId);
    }


    /**
     * 检测本次发送是否需要丢弃
     *
     * @return true 需要丢弃
     */
    public static boolean checkDiscard(String platformId) {
        // True while a ten-minute entry is alive; get never creates one because the loader yields
        // null.
        Long time = PLATFORM_SEND_TIME_CACHE_10.get(platformId);
        return time != null;
    }


    /**
     * 1分钟的过滤策略
     */
    public static boolean checkDiscardOne(String platformId) {
        // Same test as checkDiscard but against the one-minute pause window.
        Long time = PLATFORM_SEND_TIME_CACHE_1.get(platformId);
        return time != null;
    }


    /**
     * Loader for both caches; returning null makes a miss stay a miss instead of storing a value.
     */
    private Long createTime(String key) {
        return null;
    }

    public void stopAllSendMsgTaskStatus() {
        // After this, getTaskStatus reads false for every id.
        FORWARD_TASK_STATUS.clear();
    }


    public void addTask(String threadId) {
        FORWARD_TASK_STATUS.put(threadId, true);
    }

    public static boolean getTaskStatus(String threadId) {
        // An id never added, or removed by the clear, counts as stopped.
        return FORWARD_TASK_STATUS.getOrDefault(threadId, false);
    }
}
