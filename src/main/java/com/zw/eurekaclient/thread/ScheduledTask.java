/*
 * Runs two periodic jobs. One refreshes platform links through SystemCache. The other starts a new
 * send worker when the forward queue holds messages but nothing has been sent for a minute.
 */
package com.zw.eurekaclient.thread;

import com.zw.common.utils.DateTimeUtil;
import com.zw.eurekaclient.component.F3ExecutorPool;
import com.zw.eurekaclient.component.ForwardCache;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.queue.T808ForwardQueue;
import com.zw.eurekaclient.work.T808ForwardWorker;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时任务。
 */
@Component
public class ScheduledTask {
    private static final Logger log = LoggerFactory.getLogger(ScheduledTask.class);

    @Autowired
    private T808ForwardQueue t808ForwardQueue;
    @Autowired
    private F3ExecutorPool threadPoolExecutor;
    @Autowired
    private ForwardCache forwardCache;
    @Autowired
    private SystemCache systemCache;

    /**
     * @Description 定时刷新链路
     */
    @Scheduled(initialDelay = 10000, fixedDelay = 5000)
    public void autoRefreshLink() {
        systemCache.autoRefreshLink();
    }


    /**
     * @Description 检查808发送数据线程池是否存活。
     */
    @Scheduled(initialDelay = 15000, fixedDelay = 30000)
    public void checkSendMessageTask() throws Exception {
        if (t808ForwardQueue.getQueueSize() == 0) {
            return;
        }
        long nowTime = DateTimeUtil.getNowSecondTimestamp();
        long timeDiff = nowTime - ForwardCache.SEND_MESSAGE_LAST_TIME;
        // Example: with a non-empty queue and the last send at 100, a check at 150 gives 50 and
        // nothing happens. A check at 170 gives 70, and the worker is replaced.
        if (timeDiff < 60L) {
            return;
        }
        //重启线程
        forwardCache.stopAllSendMsgTaskStatus();
        // Waits 3 s after marking the running send tasks stopped, before starting the replacement;
        // the scheduler thread is blocked for that time.
        TimeUnit.SECONDS.sleep(3L);
        String threadName = "SEND_MESSAGE_TO_CLIENT_" + nowTime;
        forwardCache.addTask(threadName);
        // The new worker takes from the same shared queue, under a timestamped name.
        T808ForwardWorker t808ForwardWorker = new T808ForwardWorker(t808ForwardQueue, systemCache, threadName);
        threadPoolExecutor.execute(threadName, t808ForwardWorker);

    }

}
