/*
 * Decodes a registration acknowledgement, made of a serial number, a result byte and an
 * authentication code as GBK text, and getBody returns it as a RegisterAck.
 */
package com.zw.eurekaclient.protocol.t808.decode.body;

import com.zw.common.domain.t808.T808MsgBody;
import com.zw.common.domain.t808.body.RegisterAck;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.utils.CoderUtil;

import io.netty.buffer.ByteBuf;

/**
 * 描述：解析注册应答。
 */
public class DeRegisterAckTransponder extends AbstractDeCodeBody {

    private RegisterAck transponder = new RegisterAck();

    public DeRegisterAckTransponder(ByteBuf buf, int bodylength) {

        //应答流水号
        transponder.setMsgSNACK(CoderUtil.getShort(buf));
        //结果
        transponder.setRegRet(CoderUtil.getByte(buf));
        //鉴权码
        transponder.setAuthCode(CoderUtil.getGBKString(buf, bodylength - 3));
    }

    @Override
    public T808MsgBody getBody() {
        return transponder;
    }
}
