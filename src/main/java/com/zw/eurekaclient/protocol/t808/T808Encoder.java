/*
 * Netty outbound encoder that accepts three kinds of object. A byte array is written as is. A
 * ForwardMessage is written raw, or passed through the shared framing step when its escape flag is
 * set. Anything else is treated as a T808Message: convertBodyById picks a body encoder by message
 * ID, and writeOutMsg builds head and frame with the shared encoder, splitting bodies of 1012
 * bytes or more into several packages. Every frame goes into the single output buffer and is
 * logged as hex.
 */
package com.zw.eurekaclient.protocol.t808;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t808.ForwardMessage;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.Auth;
import com.zw.common.domain.t808.body.Register;
import com.zw.common.domain.t808.body.RegisterAck;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.eurekaclient.protocol.t808.encode.T808EnCodeBody;
import com.zw.eurekaclient.protocol.t808.encode.body.EnAuth;
import com.zw.eurekaclient.protocol.t808.encode.body.EnRegister;
import com.zw.eurekaclient.protocol.t808.encode.body.EnRegisterAck;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.EncoderException;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 编码器工作类
 */
public class T808Encoder extends MessageToByteEncoder<Object> {
    private static final Logger log = LoggerFactory.getLogger(T808Encoder.class);

    @Override
    protected void encode(ChannelHandlerContext context, Object object, ByteBuf buf) {

        try {
            String remoteAddress = context.channel().remoteAddress().toString();
            if (object instanceof byte[]) {
                buf.writeBytes((byte[]) object);
                log.info("[{}]T808Encoder:{}", remoteAddress, CoderUtil.getHexBytes((byte[]) object));
            } else if (object instanceof ForwardMessage) {
                ForwardMessage message = (ForwardMessage) object;
                // The log shows the hex of the unprocessed body unless the escape branch replaces
                // it with the hex of the framed buffer.
                String hexBuf = ConverUtil.getHexBytes(message.getMsgBody());
                if (message.isEscapeFlag()) {
                    ByteBuf msgBuf = com.zw.common.protocol.t808.encode.T808Encoder.getMsgBuf(message.getMsgBody());
                    hexBuf = ConverUtil.getHexBuf(msgBuf);
                    buf.writeBytes(msgBuf);
                    // The framed buffer comes from the shared encoder and is released here once
                    // its bytes are copied into buf.
                    if (msgBuf.refCnt() > 0) {
                        ReferenceCountUtil.release(msgBuf);
                    }
                } else {
                    buf.writeBytes(message.getMsgBody());
                }
                log.info("[{}]T808Encoder:{}", remoteAddress, hexBuf);
            } else {
                // Any other object is cast to T808Message. A different type throws
                // ClassCastException, which is logged below and fails the write.
                T808Message message = (T808Message) object;
                int msgId = message.getMsgHead().getMsgID();
                // An ID with no case gives a null body encoder, which writeOutMsg sends as a frame
                // with a head only.
                T808EnCodeBody enCodeBody = this.convertBodyById(message.getMsgBody(), msgId, message.getMsgHead().getDeviceType());
                this.writeOutMsg(enCodeBody, message.getMsgHead(), buf, remoteAddress);
            }
        } catch (Exception ex) {
            // Encoding errors are logged and fail the write's future; the channel stays open.
            log.error("T808Encoder异常:{}", ex.getMessage(), ex);
            throw new EncoderException(ex);
        }
    }

    /**
     * 根据分包情况去写头部和Body数据
     */
    private void writeOutMsg(T808EnCodeBody enCodeBody, T808MsgHead msgHead, ByteBuf buf, String remoteAddress) {
        // 分包消息流水号起始值
        int msgSn = 1;
        byte[] bytes = null;
        // The head is encoded once here; the split path builds a new head for each package after
        // changing the head fields.
        ByteBuf headBuf = com.zw.common.protocol.t808.encode.T808Encoder.getHeadBuf(msgHead);
        if (enCodeBody == null) {
            // 没有消息体的情况
            ByteBuf msgBuf = com.zw.common.protocol.t808.encode.T808Encoder.getMsgBuf(headBuf, null);
            String logStr = ConverUtil.getHexBuf(msgBuf);
            buf.writeBytes(msgBuf);
            log.info("[{}]T808Encode: {}", remoteAddress, logStr);
            msgBuf.release();
            return;
        }
        ByteBuf body = enCodeBody.getBuf();
        // 不分包
        if (body.readableBytes() < 1012) {
            msgHead.setBodySize(body.readableBytes());
            ByteBuf msgBuf = com.zw.common.protocol.t808.encode.T808Encoder.getMsgBuf(headBuf, body);
            String logStr = ConverUtil.getHexBuf(msgBuf);
            buf.writeBytes(msgBuf);
            // Each framed buffer is copied into buf and then released, because
            // MessageToByteEncoder passes on only buf.
            msgBuf.release();
            log.info("[{}]T808Encode: {}", remoteAddress, logStr);
        } else {
            // 分包
            // 计算分包数
            int sum = (body.readableBytes() / 1012) + ((body.readableBytes() % 1012) == 0 ? 0 : 1);
            for (int i = 0; i < sum; i++) {
                // 不是多包的最后一包
                if (i != sum - 1) {
                    bytes = new byte[1012];
                } else {
                    // The last package takes whatever is still readable, which after sum-1 full
                    // reads is between 1 and 1012 bytes.
                    bytes = new byte[body.readableBytes()];
                }
                body.readBytes(bytes);
                // Serial numbers run 1..sum and package numbers 1..sum, overwriting any serial
                // already in the head; each package gets a head built from these fields.
                msgHead.setMsgSN((msgSn + i));
                // The caller's head object is changed in place, so after encoding it holds the
                // values of the last package.
                msgHead.setBodySize(bytes.length);
                msgHead.setPackageNO((i + 1));
                msgHead.setPackageSum(sum);
                headBuf = com.zw.common.protocol.t808.encode.T808Encoder.getHeadBuf(msgHead);
                ByteBuf enBody = Unpooled.buffer(bytes.length);
                enBody.writeBytes(bytes);
                ByteBuf msgBuf = com.zw.common.protocol.t808.encode.T808Encoder.getMsgBuf(headBuf, enBody);
                String logStr = ConverUtil.getHexBuf(msgBuf);
                buf.writeBytes(msgBuf);
                msgBuf.release();
                log.info("[{}]T808Encode: {}", remoteAddress, logStr);
            }
        }
        ReferenceCountUtil.release(bytes);
    }

    /**
     * 根据消息ID转换消息体
     */
    private T808EnCodeBody convertBodyById(Object body, Integer msgId, String deviceType) {
        switch (msgId) {
            case 0x8100:
                // Each body goes through a fastjson round trip into the expected class, so any
                // body whose JSON fields match that class is accepted, whatever its runtime type.
                return new EnRegisterAck(JSON.parseObject(JSON.toJSONString(body), RegisterAck.class), deviceType);
            case 0x0102:
                return new EnAuth(JSON.parseObject(JSON.toJSONString(body), Auth.class), deviceType);
            // 0x0102 and 0x0100 are the IDs T808ForwardedHandler writes; any other ID falls
            // through to null.
            case 0x0100:
                return new EnRegister(JSON.parseObject(JSON.toJSONString(body), Register.class), deviceType);
        }
        return null;
    }
}
