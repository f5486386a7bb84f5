/*
 * Pulls forward messages from a Kafka topic on a pooled thread and hands them to T808ForwardQueue.
 * init submits this runnable; run polls, converts each record and queues it, and pauses the
 * assigned partitions while the queue's limit flag is set. Whenever run exits, its finally block
 * submits a fresh run, until close clears the running flag. The queue's shared static flag is
 * reset to 0 on errors, on pausing and on exit.
 */
package com.zw.eurekaclient.thread;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.db.ThirdPlatForm;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.original.Original;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.DateTimeUtil;
import com.zw.eurekaclient.component.F3ExecutorPool;
import com.zw.eurekaclient.component.MyKafkaConfig;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.domain.T808Message;
import com.zw.eurekaclient.queue.T808ForwardQueue;

import java.util.Collections;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 描述：获取808转发的kafka消息。
 */
@Component
public class ConsumerThread implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(ConsumerThread.class);
    private boolean running = true;
    /**
     * 队列是否已停止
     */
    private boolean consumerPaused = false;

    private final T808ForwardQueue queue;

    private final SystemCache systemCache;

    private final F3ExecutorPool threadPoolExecutor;

    private final Properties properties;

    private final String topicName;

    private String threadName;

    public ConsumerThread(final SystemCache systemCache,
                          final T808ForwardQueue queue, final F3ExecutorPool threadPoolExecutor, final MyKafkaConfig kafkaConfig) {
        this.queue = queue;
        this.systemCache = systemCache;
        this.threadPoolExecutor = threadPoolExecutor;
        this.properties = kafkaConfig.buildKafkaProperty();
        this.topicName = kafkaConfig.getTopic808();

    }

    @PostConstruct
    public void init() {
        startPoll();
    }

    private void startPoll() {
        if (!running) {
            return;
        }
        // The seconds timestamp gives each restarted thread its own name, as long as restarts are
        // more than a second apart.
        threadName = "GET_KAFKA_MESSAGE_THREAD_" + DateTimeUtil.getNowSecondTimestamp();
        threadPoolExecutor.execute(threadName, this);
    }

    @PreDestroy
    public void close() {
        // Only stops future restarts; the running loop checks the thread's interrupt status, not
        // this flag.
        this.running = false;
    }

    @Override
    public void run() {

        try (KafkaConsumer<String, String> kafkaConsumer = new KafkaConsumer<>(properties)) {
            kafkaConsumer.subscribe(Collections.singletonList(topicName));
            // Waits for the topic's metadata; with no broker it throws after 60 s and a new thread
            // tries again.
            kafkaConsumer.partitionsFor(topicName);
            logger.info("=============({}) get kafka messsage start===================", threadName);
            // Ends only when the pool thread is interrupted or an exception escapes outside the
            // inner try.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    ConsumerRecords<String, String> consumerRecords = kafkaConsumer.poll(100L);
                    for (ConsumerRecord<String, String> item : consumerRecords) {
                        handleRecord(item);
                    }
                    // Offsets are committed after the whole batch has been handed over.
                    // handleRecord catches its own errors, so a malformed record is committed and
                    // skipped, not retried.
                    kafkaConsumer.commitSync();
                } catch (Exception e) {
                    // A failure in poll or commit is logged, and the loop goes on to the next
                    // poll.
                    logger.error("get kafka  message error:{}", e.getMessage(), e);
                    T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE = 0;
                } finally {
                    // 缓存超限时暂停拉取，回落后恢复
                    // Pauses the partitions this member holds now, and again when a rebalance hands
                    // it new ones.
                    if (queue.isExceedLimit() && !kafkaConsumer.paused().containsAll(kafkaConsumer.assignment())) {
                        T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE = 0;
                        kafkaConsumer.pause(kafkaConsumer.assignment());
                        consumerPaused = true;
                        logger.error("获取808转发消息缓存超过指定限额:{},暂停获取", queue.getQueueSize());
                    } else if (!queue.isExceedLimit() && consumerPaused) {
                        kafkaConsumer.resume(kafkaConsumer.paused());
                        consumerPaused = false;
                    }
                }
            }
        } finally {
            T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE = 0;
            logger.info("=============({}) get kafka messsage end===================", threadName);
            // Resubmits this runnable so polling restarts with a new consumer; after close,
            // startPoll returns without resubmitting.
            startPoll();
        }

    }

    private void handleRecord(ConsumerRecord<String, String> item) {
        try {
            // Empty values and the literal text "null" are dropped without parsing.
            if (StringUtils.isEmpty(item.value()) || "null".equals(item.value())) {
                logger.debug("接收消息异常，不处理");
                return;
            }

            //解析转发内容
            T808Message message = JSON.parseObject(item.value(), T808Message.class);
            // The data field is round-tripped through JSON to convert it into an Original.
            Original original = JSON.parseObject(JSON.toJSONString(message.getData()), Original.class);

            ThirdPlatForm third = original.getThird();
            MsgDesc desc = message.getDesc();
            StringBuffer log = new StringBuffer();
            log.append(desc.getMonitorName()).append("|")
                    .append(desc.getMonitorId()).append("|")
                    .append(desc.getSysTime())
                    .append("->")
                    .append(third.getDescription()).append("|")
                    .append(third.getId()).append("|")
                    .append(third.getPlatformIp()).append(":").append(third.getPlatformPort());
            logger.info("接收kafka-转发消息:{}|{}", log, CoderUtil.getHexBytes(original.getOriginal()));
            // Stores the target platform in the cache before the message is queued.
            systemCache.putPlatformInfo(third);
            message.setOriginal(original);
            queue.sendMsg(message);
        } catch (Exception e) {
            // A parse error or a null field drops only this record, and the rest of the batch
            // carries on.
            logger.error("get kafka forward message error:{}", e.getMessage(), e);
        }

    }
}
