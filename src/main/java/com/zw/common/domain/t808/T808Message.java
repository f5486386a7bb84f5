/*
 * One decoded 808 message, made of its header and whichever body type applies.
 */
package com.zw.common.domain.t808;

import lombok.Data;

/**
 * 808消息
 */
@Data
public class T808Message {

    private T808MsgHead msgHead;

    private T808MsgBody msgBody;

}
