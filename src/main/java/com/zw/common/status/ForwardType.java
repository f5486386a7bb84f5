/*
 * Protocol tag passed to F3StatusRecorder.record alongside each status.
 */
package com.zw.common.status;

/**
 * 转发协议
 */
public enum ForwardType {
    T808
}
