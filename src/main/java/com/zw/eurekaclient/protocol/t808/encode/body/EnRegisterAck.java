/*
 * Encodes a registration acknowledgement body: a 2-byte serial, a 1-byte result and, when present,
 * the authentication code as GBK text with no length prefix.
 */
package com.zw.eurekaclient.protocol.t808.encode.body;

import com.zw.common.domain.t808.body.RegisterAck;
import com.zw.common.utils.CoderUtil;
import com.zw.eurekaclient.protocol.t808.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 描述：注册应答 消息转发消息体。
 */
public class EnRegisterAck extends T808EnCodeBody {

    private RegisterAck registerAck;

    public EnRegisterAck(RegisterAck registerAck, String deviceType) {
        this.registerAck = registerAck;
    }

    @Override
    public ByteBuf getBuf() {
        ByteBuf buf = Unpooled.buffer();
        //消息流水号
        buf.writeShort(registerAck.getMsgSNACK());
        //结果
        buf.writeByte(registerAck.getRegRet());
        //鉴权
        if (registerAck.getAuthCode() != null) {
            buf.writeBytes(CoderUtil.GBKStringToBytes(registerAck.getAuthCode()));
        }
        return buf;
    }
}
