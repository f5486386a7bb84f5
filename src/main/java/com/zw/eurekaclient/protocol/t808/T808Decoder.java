/*
 * Netty inbound decoder that cuts T808 frames out of the byte stream and turns each one into a
 * T808Message. decode finds the head and tail tags on a slice of the input and copies the bytes
 * between them. It advances the real input only once both tags are present. decodeMessage passes
 * the copy through the shared escape step, and the private decode reads a 2013 head and picks a
 * body parser by message ID. Split messages, unknown IDs and invalid heads yield nothing, so only
 * single-package messages with IDs 0x0001, 0x8100, 0x8001 or 0x0102 reach the next handler.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.eurekaclient.protocol.t808.decode.body.DeAuth;
import com.zw.eurekaclient.protocol.t808.decode.body.DeClientGeAck;
import com.zw.eurekaclient.protocol.t808.decode.body.DeDeviceGeAck;
import com.zw.eurekaclient.protocol.t808.decode.body.DeRegisterAckTransponder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.EmptyByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description Decoder
 */
public class T808Decoder extends ByteToMessageDecoder {
    private static final Logger log = LoggerFactory.getLogger(T808Decoder.class);

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        try {
            // The slice shares the input's bytes but has its own indexes starting at zero, so
            // searches and reads on it leave in untouched. The tag indexes are therefore offsets
            // from in's reader index, which is why in.skipBytes can take them directly.
            ByteBuf buffer = in.slice();
            if (buffer instanceof EmptyByteBuf) {
                return;
            }
            if (buffer.readableBytes() <= 0) {
                return;
            }
            int headTagIndex = com.zw.common.protocol.t808.decode.T808Decoder.findHeadTag(buffer);
            // 标识位 跳过
            if (headTagIndex == -1) {
                // With no head tag the bytes are kept and the method waits for more data. Once
                // over 8000 bytes have piled up, all readable bytes of in are dropped so the
                // buffer cannot grow without limit.
                if (buffer.readableBytes() > 8000) {
                    in.readerIndex(in.writerIndex());
                    log.debug("T808接收单条数据超过最大值，疑为垃圾数据，抛弃此部分数据！");
                }
                return;
            }
            int tailTagIndex = com.zw.common.protocol.t808.decode.T808Decoder.findTailTag(buffer);
            // A head tag with no tail is an incomplete frame; the same 8000-byte limit applies
            // before waiting.
            if (tailTagIndex == -1) {
                if (buffer.readableBytes() > 8000) {
                    in.readerIndex(in.writerIndex());
                    log.debug("T808接收单条数据超过最大值，疑为垃圾数据，抛弃此部分数据！");
                }
                return;
            }
            buffer.readerIndex(headTagIndex);
            // Example: a head tag at offset 3 and a tail tag at offset 40 give a 37-byte copy
            // starting at offset 3.
            byte[] original = CoderUtil.getBytes(buffer, (tailTagIndex - headTagIndex));
            // Advancing in lets ByteToMessageDecoder call decode again for the next frame.
            // Returning without advancing stops the loop until more bytes arrive. Any bytes before
            // the head tag go with the frame, so none of the frame is left to be read again.
            in.skipBytes(tailTagIndex);
            decodeMessage(ctx, out, original);
        } catch (Exception e) {
            // The exception is logged and swallowed here, so a bad frame never reaches
            // exceptionCaught and the channel stays open.
            log.error("解析消息异常", e);
        }
    }

    /**
     * 解码
     *
     * @param out      转换容器
     * @param original 完整且未处理的一条原始数据
     */
    private void decodeMessage(ChannelHandlerContext ctx, List<Object> out, byte[] original) {
        // The hex form is built before the escape step, so both the trace log and the error log
        // show the raw frame.
        String msgHex = CoderUtil.getHexBytes(original);
        try {
            ByteBuf deCodeBuf = com.zw.common.protocol.t808.decode.T808Decoder.getEscapeBytes(original);
            Object obj = null;
            // A null from the escape step drops the frame without any log line.
            if (deCodeBuf != null) {
                obj = decode(ctx, deCodeBuf, msgHex);
            }
            if (obj != null) {
                out.add(obj);
            }
        } catch (Exception e) {
            log.error("非法消息:{}", msgHex, e);
        }
    }

    /**
     * decode
     */
    private Object decode(ChannelHandlerContext ctx, ByteBuf in, final String msgHex) {
        String remoteAddress = ctx.channel().remoteAddress().toString();
        log.info("[{}]T808Decode:{} ", remoteAddress, msgHex);
        DeCodeHead head = new DeCodeHead(in, JttProtocolTypeEnum.BASE_2013);
        // A head that the library marks invalid is dropped with a log before any body parsing.
        if (!head.isValidity()) {
            log.info("[{}]T808Decode: 消息长度有误 {}", remoteAddress, msgHex);
            return null;
        }
        final Integer msgId = head.getMsgID();
        // 子包数 值为0时 为正常消息，不分包，其他值的时候为分包。
        AbstractDeCodeBody body;
        final Integer packageSum = head.getPackageSum();
        if (packageSum == 0) {
            // Two of the body parsers also take the body size from the head.
            body = getBodyById(msgId, in, head.getBodySize());
            if (body == null) {
                log.info("[{}]T808Decode: 未实现该消息ID的数据解析 {}", remoteAddress, msgHex);
                return null;
            }
            T808Message msg = new T808Message();
            msg.setMsgHead(head);
            msg.setMsgBody(body.getBody());
            return msg;
        }
        // Any non-zero package count ends here and the message is dropped.
        log.info("[{}]T808Decode: 未实现分包数据解析 {}", remoteAddress, msgHex);
        return null;
    }

    /**
     * 根据ID获取消息解析类
     */
    private AbstractDeCodeBody getBodyById(int msgId, ByteBuf in, int bodySize) {
        // An ID without a case returns null, and the caller logs it as not implemented.
        switch (msgId) {
            case 0x0001:
                return new DeDeviceGeAck(in);
            case 0x8100:
                return new DeRegisterAckTransponder(in, bodySize);
            case 0x8001:
                return new DeClientGeAck(in);
            case 0x0102:
                return new DeAuth(in, bodySize);
            default:
                return null;
        }
    }
}
