/*
 * Builds outbound 808 frames in three steps. getHeadBuf serializes a header. getMsgBuf(head, body)
 * joins head and body and patches the real body length into the attribute word. getMsgBuf(byte[])
 * adds the checksum, escaping and both tags. These steps reverse T808Decoder, and
 * ServiceTestBase.frame chains all three. Each call returns a new heap buffer.
 */
package com.zw.common.protocol.t808.encode;

import com.zw.common.domain.t808.T808MsgHead;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import org.apache.commons.lang3.StringUtils;

/**
 * 808组帧：校验码、转义、标识位
 */
public final class T808Encoder {

    private static final byte TAG = 0x7E;

    private static final byte ESCAPE = 0x7D;

    private T808Encoder() {
    }

    /**
     * 消息头：消息ID(2) 消息体属性(2) 终端手机号BCD(6) 流水号(2) [分包总数(2) 包序号(2)]
     */
    public static ByteBuf getHeadBuf(T808MsgHead head) {
        // A null or zero packageSum means no split. Otherwise bit 0x2000 is set and two extra
        // words are written.
        boolean split = head.getPackageSum() != null && head.getPackageSum() > 0;
        ByteBuf buf = Unpooled.buffer(16);
        buf.writeShort(head.getMsgID());
        // The length is masked to 10 bits. getMsgBuf(head, body) overwrites these bits with the
        // actual body length anyway.
        buf.writeShort((head.getBodySize() & 0x3FF) | (split ? 0x2000 : 0));
        // The mobile is left-padded to 12 digits and packed as 6 BCD bytes. For example,
        // "13800000001" becomes 01 38 00 00 00 01. leftPad does not truncate, so more than 12
        // digits yields more bytes.
        buf.writeBytes(ByteBufUtil.decodeHexDump(StringUtils.leftPad(head.getMobile(), 12, '0')));
        buf.writeShort(head.getMsgSN());
        if (split) {
            buf.writeShort(head.getPackageSum());
            buf.writeShort(head.getPackageNO());
        }
        return buf;
    }

    /**
     * 拼接消息头和消息体，把消息体长度写入消息体属性后组帧；headBuf不变
     *
     * @param body 消息体，可为null
     */
    public static ByteBuf getMsgBuf(ByteBuf headBuf, ByteBuf body) {
        // Absolute getBytes reads do not move any reader index, so both headBuf and body can be
        // reused afterwards.
        int headSize = headBuf.readableBytes();
        int bodySize = body == null ? 0 : body.readableBytes();
        byte[] msg = new byte[headSize + bodySize];
        headBuf.getBytes(headBuf.readerIndex(), msg, 0, headSize);
        if (body != null) {
            body.getBytes(body.readerIndex(), msg, headSize, bodySize);
        }
        // Bytes 2 and 3 hold the attribute word. The upper 6 bits of byte 2, including the split
        // flag, are kept, and the 10-bit length is written. For example, a 300-byte body (0x12C)
        // gives low bits 01 in byte 2 and 0x2C in byte 3. headBuf must hold at least 4 bytes.
        msg[2] = (byte) ((msg[2] & 0xFC) | (bodySize >> 8 & 0x03));
        msg[3] = (byte) bodySize;
        return getMsgBuf(msg);
    }

    /**
     * 对消息头+消息体组帧
     */
    public static ByteBuf getMsgBuf(byte[] msg) {
        // Worst-case size: every byte escaped to two, plus a two-byte escaped checksum and two
        // tags, gives 2n + 4.
        ByteBuf buf = Unpooled.buffer(msg.length * 2 + 4);
        buf.writeByte(TAG);
        byte check = 0;
        for (byte value : msg) {
            // The checksum covers the unescaped bytes, matching what T808Decoder computes after
            // unescaping.
            check ^= value;
            writeEscaped(buf, value);
        }
        // The checksum can itself equal TAG or ESCAPE, so it is escaped too.
        writeEscaped(buf, check);
        buf.writeByte(TAG);
        return buf;
    }

    private static void writeEscaped(ByteBuf buf, byte value) {
        // 0x7E becomes 7D 02 and 0x7D becomes 7D 01. Every other byte passes unchanged.
        if (value == TAG || value == ESCAPE) {
            buf.writeByte(ESCAPE);
            buf.writeByte(value == TAG ? 0x02 : 0x01);
        } else {
            buf.writeByte(value);
        }
    }
}
