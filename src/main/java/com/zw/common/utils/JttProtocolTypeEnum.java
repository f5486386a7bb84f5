/*
 * Protocol versions. Their names are stored in T808MsgHead.deviceType.
 */
package com.zw.common.utils;

/**
 * 部标协议类型
 */
public enum JttProtocolTypeEnum {
    BASE_2013,
    BASE_2019
}
