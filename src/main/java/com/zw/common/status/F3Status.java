/*
 * Forward outcomes that callers pass to F3StatusRecorder.record as the status.
 */
package com.zw.common.status;

/**
 * 转发状态
 */
public enum F3Status {
    F3_SENT,
    F3_FORWARD_SUCCESS,
    F3_FORWARD_FAIL
}
