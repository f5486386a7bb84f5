/*
 * Header fields that DeCodeHead reads and T808Encoder.getHeadBuf writes. A packageSum above zero
 * makes the encoder emit the split flag and package words.
 */
package com.zw.common.domain.t808;

import lombok.Data;

/**
 * 808消息头
 */
@Data
public class T808MsgHead {

    private Integer msgID;

    private int bodySize;

    /**
     * 终端手机号，12位数字
     */
    private String mobile;

    private int msgSN;

    /**
     * 分包总数，不分包时为0
     */
    private Integer packageSum = 0;

    private int packageNO;

    /**
     * 读取该消息时所用的协议类型
     */
    private String deviceType;

}
