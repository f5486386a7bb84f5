/*
 * Base for message-body decoders. Subclasses return their decoded body from getBody.
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.domain.t808.T808MsgBody;

/**
 * 消息体解析
 */
public abstract class AbstractDeCodeBody {

    public abstract T808MsgBody getBody();
}
