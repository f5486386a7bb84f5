/*
 * Base for body encoders; each subclass writes its fields into a ByteBuf returned by getBuf.
 */
package com.zw.eurekaclient.protocol.t808.encode;

import io.netty.buffer.ByteBuf;
import lombok.Data;

/**
 * 描述：转发消息  消息体。
 */
@Data
public abstract class T808EnCodeBody {

    public abstract ByteBuf getBuf();
}
