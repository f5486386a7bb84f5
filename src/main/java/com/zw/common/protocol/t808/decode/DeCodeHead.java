/*
 * Parses an 808 header from the buffer's reader index and advances the buffer as it goes. After
 * construction, the readable bytes are exactly what remains for the body. It records the protocol
 * type name and whether the declared body length matches those remaining bytes. Callers check
 * isValidity before reading a body.
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.JttProtocolTypeEnum;

import io.netty.buffer.ByteBuf;

/**
 * 解析消息头：消息ID(2) 消息体属性(2) 终端手机号BCD(6) 流水号(2) [分包总数(2) 包序号(2)]
 */
public class DeCodeHead extends T808MsgHead {

    private final boolean validity;

    public DeCodeHead(ByteBuf buf, JttProtocolTypeEnum type) {
        setDeviceType(type.name());
        setMsgID(CoderUtil.getShort(buf));
        // Attribute word: the low 10 bits (mask 0x3FF) hold the body length, from 0 to 1023. Bit
        // 13 (0x2000) marks a split message.
        int attributes = CoderUtil.getShort(buf);
        setBodySize(attributes & 0x3FF);
        // Six BCD bytes become 12 hex digits. For example, 01 38 00 00 00 01 gives "013800000001",
        // keeping the leading zero.
        setMobile(CoderUtil.getHexBytes(CoderUtil.getBytes(buf, 6)));
        setMsgSN(CoderUtil.getShort(buf));
        // 分包
        if ((attributes & 0x2000) != 0) {
            // Package words are present only when flagged. Otherwise packageSum keeps its default
            // of 0 and packageNO stays 0.
            setPackageSum(CoderUtil.getShort(buf));
            setPackageNO(CoderUtil.getShort(buf));
        }
        // This must run after every header read so that readableBytes counts only the body. A
        // truncated or padded body yields false, and an empty body with size 0 yields true.
        validity = getBodySize() == buf.readableBytes();
    }

    /**
     * 消息体长度与剩余字节数是否一致
     */
    public boolean isValidity() {
        return validity;
    }
}
