/*
 * Checks the counting rules behind forwarding: failure thresholds per platform, retries before a
 * message is dropped, queue high and low water marks, and a consumer's behaviour when the queue is
 * full. Queues are fresh instances from BeanUtils, so the service's own queue and workers do not
 * touch them. The static ForwardCache maps remain shared.
 */
package com.zw.eurekaclient;

import com.zw.eurekaclient.component.F3ExecutorPool;
import com.zw.eurekaclient.component.ForwardCache;
import com.zw.eurekaclient.component.MyKafkaConfig;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.domain.T808Message;
import com.zw.eurekaclient.queue.T808ForwardQueue;
import com.zw.eurekaclient.thread.ConsumerThread;
import com.zw.eurekaclient.work.T808ForwardWorker;

import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the forwarding rests on.
 */
class RulesTest extends ServiceTestBase {

    @Autowired
    private SystemCache systemCache;
    @Autowired
    private F3ExecutorPool threadPoolExecutor;
    @Autowired
    private MyKafkaConfig kafkaConfig;

    @Test
    void failuresPauseAPlatformThenDiscardAndASuccessClearsBoth() {
        // The key format is id:ip:port, as ThirdPlatForm.toString builds it.
        String platId = "rules:127.0.0.1:1";
        for (int count = 1; count <= 100; count++) {
            ForwardCache.addFailCount(platId);
        }
        // 100 failures do not yet pause the platform. The 101st makes checkDiscardOne true.
        assertFalse(ForwardCache.checkDiscardOne(platId));
        ForwardCache.addFailCount(platId);
        assertTrue(ForwardCache.checkDiscardOne(platId));
        for (int count = 102; count <= 200; count++) {
            ForwardCache.addFailCount(platId);
        }
        // Up to 200 failures checkDiscard stays false. At 201 it turns true while checkDiscardOne
        // turns false, so the two states never overlap.
        assertFalse(ForwardCache.checkDiscard(platId));
        ForwardCache.addFailCount(platId);
        assertTrue(ForwardCache.checkDiscard(platId));
        assertFalse(ForwardCache.checkDiscardOne(platId));

        // One success clears both states and removes the platform's entry entirely.
        ForwardCache.cleanFailCount(platId);
        assertFalse(ForwardCache.checkDiscard(platId));
        assertFalse(ForwardCache.SEND_MESSAGE_FAIL_COUNT.containsKey(platId));
    }

    @Test
    void aMessageThatCannotBeSentIsRetriedThreeTimesThenDropped() throws Exception {
        // A private queue, so the service's own workers cannot take this message.
        T808ForwardQueue queue = BeanUtils.instantiateClass(T808ForwardQueue.class);
        T808Message message = message(platform("retry", closedPort()), "013800000007", new byte[] {1});
        String platId = message.getOriginal().getThird().toString();
        queue.sendMsg(message);
        // Marks the task running directly in the static map, without ForwardCache.addTask.
        ForwardCache.FORWARD_TASK_STATUS.put("retry-sender", true);
        Thread sender = new Thread(new T808ForwardWorker(queue, systemCache, "retry-sender"));
        sender.start();
        try {
            // A fail count of 4 means one attempt plus three retries. After that the message must
            // be gone from both the queue and the error list.
            await(() -> queue.getQueueSize() == 0 && T808ForwardQueue.SYSTEMP_ERROR_FIAIL_MSG.isEmpty()
                    && ForwardCache.SEND_MESSAGE_FAIL_COUNT.getOrDefault(platId, 0) == 4);
        } finally {
            ForwardCache.FORWARD_TASK_STATUS.remove("retry-sender");
            sender.interrupt();
        }
    }

    @Test
    void theQueueSignalsAboveItsHighWaterMarkUntilDownToItsLowOne() throws InterruptedException {
        T808ForwardQueue queue = BeanUtils.instantiateClass(T808ForwardQueue.class);
        // 5000 messages do not exceed the limit. The 5001st does.
        for (int size = 1; size <= 5000; size++) {
            queue.sendMsg(new T808Message());
        }
        assertFalse(queue.isExceedLimit());
        queue.sendMsg(new T808Message());
        assertTrue(queue.isExceedLimit());
        // Draining to 2001 keeps the signal on. Only at 2000 does it clear, so the signal does not
        // flicker around a single size.
        while (queue.getQueueSize() > 2001) {
            queue.getMsg();
        }
        assertTrue(queue.isExceedLimit());
        queue.getMsg();
        assertFalse(queue.isExceedLimit());
    }

    @Test
    void aConsumerHoldingOnlySomePartitionsKeepsRunningWhenItPauses() throws InterruptedException {
        T808ForwardQueue full = BeanUtils.instantiateClass(T808ForwardQueue.class);
        // Inclusive bounds give 5001 messages, one over the high water mark.
        for (int size = 0; size <= 5000; size++) {
            full.sendMsg(new T808Message());
        }
        // A second member of the service's group, so it holds one of the topic's two partitions.
        ConsumerThread second = new ConsumerThread(systemCache, full, threadPoolExecutor, kafkaConfig);
        second.close();
        Thread thread = new Thread(second);
        thread.start();
        // The thread is given 10 s. If it is still alive, it did not exit after pausing.
        thread.join(10000);
        try {
            assertTrue(thread.isAlive());
        } finally {
            // Interrupting and joining stops the consumer before the next test shares the broker
            // and the group.
            thread.interrupt();
            thread.join();
        }
    }
}
