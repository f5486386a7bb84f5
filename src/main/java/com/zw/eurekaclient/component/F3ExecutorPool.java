/*
 * Thread pool with a bounded queue and keep-alive given in seconds that keeps a running count of
 * tasks in flight: execute(name, command) hands the task to the pool, then raises the count and
 * logs it with the name, and afterExecute lowers it once a task ends.
 */
package com.zw.eurekaclient.component;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class F3ExecutorPool extends ThreadPoolExecutor {

    private static final Logger logger = LoggerFactory.getLogger(F3ExecutorPool.class);

    /**
     * Public and shared, so other code can read how many submitted tasks have not yet finished.
     */
    public final AtomicInteger threadCount = new AtomicInteger();

    public F3ExecutorPool(int corePoolSize, int maximumPoolSize, int keepAliveTime, int queueCapacity) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(queueCapacity));
    }

    /**
     * 提交任务并记录当前线程总数
     *
     * @param name    线程名称
     * @param command 任务
     */
    public void execute(String name, Runnable command) {
        super.execute(command);
        logger.info("线程:{},当前线程总数:{}", name, threadCount.incrementAndGet());
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        threadCount.decrementAndGet();
    }
}
