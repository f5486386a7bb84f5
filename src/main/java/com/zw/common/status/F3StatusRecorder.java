/*
 * Writes one info log line per forward event. The line holds type, status, platform id, mobile and
 * time in epoch milliseconds, separated by pipes. time must not be null.
 */
package com.zw.common.status;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 转发状态记录，每条一行日志
 */
@Component
public class F3StatusRecorder {

    private static final Logger log = LoggerFactory.getLogger(F3StatusRecorder.class);

    public void record(String mobile, String platformId, Date time, F3Status status, ForwardType type) {
        log.info("{}|{}|{}|{}|{}", type, status, platformId, mobile, time.getTime());
    }
}
