/*
 * Decodes a device general acknowledgement: the constructor reads its fields from the buffer in
 * wire order and getBody returns the resulting DeviceGeAck.
 */
package com.zw.eurekaclient.protocol.t808.decode.body;

import com.zw.common.domain.t808.T808MsgBody;
import com.zw.common.domain.t808.body.DeviceGeAck;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.utils.CoderUtil;

import io.netty.buffer.ByteBuf;

/**
 * 描述：解析从设备应答。
 */
public class DeDeviceGeAck extends AbstractDeCodeBody {

    private DeviceGeAck ack = new DeviceGeAck();

    /**
     * Consumes five bytes, two shorts then one byte; the read order must match the order the
     * sender wrote them.
     */
    public DeDeviceGeAck(ByteBuf buf) {
        //消息流水号
        ack.setMsgSNACK(CoderUtil.getShort(buf));
        //应答id
        ack.setAnswerIDACK(CoderUtil.getShort(buf));
        //结果
        ack.setResult(CoderUtil.getByte(buf));
    }

    @Override
    public T808MsgBody getBody() {
        return ack;
    }
}
