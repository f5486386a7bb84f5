/*
 * Forwards T808 messages taken from a queue to third-party platforms for as long as the task flag
 * for this thread's ID stays on. For each message it records the mobile-to-monitor mapping, then
 * drops, requeues or sends it, depending on platform state held in ForwardCache. Failed messages
 * are put back on the queue, and a per-key attempt count is kept in the queue's shared static map
 * until the message is sent or given up.
 */
package com.zw.eurekaclient.work;

import com.zw.common.utils.DateTimeUtil;
import com.zw.eurekaclient.component.ForwardCache;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.domain.T808Message;
import com.zw.eurekaclient.queue.T808ForwardQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class T808ForwardWorker implements Runnable{
	private final T808ForwardQueue queue;
	private final SystemCache systemCache;
	private final String threadId;
	private final static Logger log = LoggerFactory.getLogger(T808ForwardWorker.class);
	
	public T808ForwardWorker(T808ForwardQueue queue,SystemCache systemCache,String threadId) {
		super();
		this.queue = queue;
		this.threadId = threadId;
		this.systemCache=systemCache;
	}

	/**
	 * 线程执行体,任务开启期间持续从队列取报文转发
	 */
	@Override
	public void run() {
		// The task flag is checked before each take, so turning it off stops the loop only after
		// the current message is handled.
		while(ForwardCache.getTaskStatus(threadId)) {
			try {
				T808Message msg=queue.getMsg();
				sendOtherPlatform(msg);
				// sendOtherPlatform catches its own exceptions, so this timestamp is updated after
				// every taken message, including dropped and requeued ones.
				ForwardCache.SEND_MESSAGE_LAST_TIME=DateTimeUtil.getNowSecondTimestamp();
				
			} catch (Exception e) {
				log.error("T808转发发送数据出错：{}" , e.getMessage(), e);
			}
			
		}
		
		
	}
	
	
	
	/**
	 * 报文发送逻辑
	 * @param msg
	 */
	private void sendOtherPlatform(T808Message msg) {
		
		try {
			//缓存手机号关联的监控对象
			String monitorId = msg.getDesc().getMonitorId();
			String mobile = msg.getDesc().getMobile();
			systemCache.putMonitorId(mobile, monitorId);
			
			//转发平台ID
			String platId = msg.getOriginal().getThird().toString();
			//组装平台编号到系统时间
			String key = platId+"_"+monitorId+"_"+msg.getDesc().getSysTime();
			
			//该平台需丢弃报文时不发送
			if(ForwardCache.checkDiscard(platId)) {
				//清除当前key,防止队列中重复发送
				removeFailMsg(key);
				return;
			}
			//此次是否为转发平台关闭状态
			if(ForwardCache.checkDiscardOne(platId)) {
				retry(key, msg);
				return;
			}
			
			//正常指定平台连接发送
			int result = systemCache.sendToMessage(platId, mobile, msg.getOriginal().getOriginal());
			// Code 0 clears the counter and the platform's failure count, code 1 adds to the
			// failure count, and any other code resets the failure count but still retries.
			switch (result) {
			case 0:
				removeFailMsg(key);
				//重置当前发送失败次数
				ForwardCache.cleanFailCount(platId);
				break;
			case 1:
				//累加当前失败次数
				ForwardCache.addFailCount(platId);
				retry(key, msg);
				break;
			default: 
				//当前业务发送失败
				//重置当前发送失败次数
				ForwardCache.cleanFailCount(platId);
				retry(key, msg);
				break;
			}
		} catch (Exception e) {
			log.error("T808转发发送数据出错:{}" , e.getMessage(), e);
		}
	}
	
	/**
	 * 失败报文重试 重新加入队列中
	 * @param key
	 * @param msg
	 */
	private void retry(String key,T808Message msg) {
		int count = T808ForwardQueue.SYSTEMP_ERROR_FIAIL_MSG.getOrDefault(key, 0);
		// The count goes 0, 1, 2, 3 over three requeues; on the fourth failure it is 3, so the
		// message is dropped.
		if(count>2) {
			//当前消息则确定为失败
			removeFailMsg(key);
			return;
		}
		T808ForwardQueue.SYSTEMP_ERROR_FIAIL_MSG.put(key, count+1);
		queue.sendMsg(msg);
	}
	
	/**
	 * Logs only when a counter existed, so messages sent on their first try log nothing.
	 */
	private void removeFailMsg(String key) {
		if(T808ForwardQueue.SYSTEMP_ERROR_FIAIL_MSG.containsKey(key)) {
			T808ForwardQueue.SYSTEMP_ERROR_FIAIL_MSG.remove(key);
			log.info("取消消息发送:{}",key);
		}
	}

}
