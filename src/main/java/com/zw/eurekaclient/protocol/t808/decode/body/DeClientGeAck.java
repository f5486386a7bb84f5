/*
 * Decodes a general acknowledgement body in the constructor, reading fields in wire order from the
 * buffer, and getBody returns the filled ClientGeAck.
 */
package com.zw.eurekaclient.protocol.t808.decode.body;

import com.zw.common.domain.t808.T808MsgBody;
import com.zw.common.domain.t808.body.ClientGeAck;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.utils.CoderUtil;

import io.netty.buffer.ByteBuf;

/**
 * 描述：平台转发车机的通用应答。
 */
public class DeClientGeAck extends AbstractDeCodeBody {

    private ClientGeAck ack = new ClientGeAck();

    /**
     * Reads five bytes in all, two shorts then one byte, and advances the buffer's reader index
     * past them.
     */
    public DeClientGeAck(ByteBuf buf) {
        //消息流水号
        ack.setMsgSNAck(CoderUtil.getShort(buf));
        //应答id
        ack.setAckID(CoderUtil.getShort(buf));
        //结果
        ack.setResult(CoderUtil.getByte(buf));
    }

    @Override
    public T808MsgBody getBody() {
        return ack;
    }
}
