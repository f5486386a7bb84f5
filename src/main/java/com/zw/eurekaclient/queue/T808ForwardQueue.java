/*
 * Buffers forward messages between the Kafka consumer and the send workers in an unbounded
 * blocking queue. A limit flag with hysteresis is set when the queue grows large, and the consumer
 * reads it to pause and resume polling.
 */
package com.zw.eurekaclient.queue;

import com.zw.common.utils.DateTimeUtil;
import com.zw.eurekaclient.domain.T808Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 808待转发数据接收队列
 */
@Component
public class T808ForwardQueue {
    private static final Logger log = LoggerFactory.getLogger(T808ForwardQueue.class);

    /**
     * @Description 高水位标记
     */
    private static final int HIGH_WATER_MARKER = 5000;

    /**
     * @Description 低水位标记
     */
    private static final int LOW_WATER_MARKER = 2000;
    /**
     * 临时获取kfaka标记
     */
    public static int SYSTEMP_GET_KAFKA_FLAGE = 0;
    /**
     * 获取kfaka 时间
     */
    public static long SYSTEMP_GET_KAFKA_LAST_TIME = DateTimeUtil.getNowSecondTimestamp();
    /**
     * 异常
     */
    public static Map<String, Integer> SYSTEMP_ERROR_FIAIL_MSG = new ConcurrentHashMap<>();
    /**************************专用于对接收队列消息的缓存*************************************/
    private final LinkedBlockingQueue<T808Message> queue;

    /**
     * Volatile because the threads that put and take write it while the consumer thread reads it.
     * It is set above 5000 entries and cleared only at 2000 or below.
     */
    private volatile boolean exceedLimit = false;


    private T808ForwardQueue() {
        this.queue = new LinkedBlockingQueue<>();
    }

    /**
     * 获取队列长度
     */
    public Integer getQueueSize() {
        return queue.size();
    }

    /**
     * 从队列中取出消息
     */
    public T808Message getMsg() throws InterruptedException {
        // Blocks until a message is available.
        final T808Message voMessage = queue.take();
        // Example: once the queue has passed 5000, the flag stays set at 3000 and clears only when
        // a take leaves 2000 or fewer.
        if (this.getQueueSize() <= LOW_WATER_MARKER) {
            this.exceedLimit = false;
        }
        return voMessage;
    }

    /**
     * 放入消息
     */
    public void sendMsg(T808Message tMessage) {
        try {
            queue.put(tMessage);
            if (this.getQueueSize() > HIGH_WATER_MARKER) {
                this.exceedLimit = true;
            }
        } catch (final InterruptedException e) {
            // The interrupt status is restored and the message is not queued.
            Thread.currentThread().interrupt();
        }
    }

    public boolean isExceedLimit() {
        return this.exceedLimit;
    }
}
