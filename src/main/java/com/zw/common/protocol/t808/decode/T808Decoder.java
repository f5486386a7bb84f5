/*
 * Locates and unframes 808 frames held in byte buffers. findHeadTag and findTailTag search without
 * moving any index, so a caller can cut one whole frame out of a stream. getEscapeBytes takes that
 * frame and unescapes it. It verifies and drops the checksum, returning head plus body, or null
 * for anything malformed.
 */
package com.zw.common.protocol.t808.decode;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 808帧：标识位 0x7E，转义 0x7E-0x7D 0x02、0x7D-0x7D 0x01，校验码为消息头和消息体的异或
 */
public final class T808Decoder {

    private static final byte TAG = 0x7E;

    private static final byte ESCAPE = 0x7D;

    private T808Decoder() {
    }

    /**
     * @return 第一个标识位的索引，没有时-1
     */
    public static int findHeadTag(ByteBuf buf) {
        // This searches only the readable region and leaves readerIndex unchanged.
        return buf.indexOf(buf.readerIndex(), buf.writerIndex(), TAG);
    }

    /**
     * @return 结束标识位之后的索引，标识位不全时-1
     */
    public static int findTailTag(ByteBuf buf) {
        int head = findHeadTag(buf);
        // The search starts one past the opening tag so that the tag is not mistaken for the end.
        // For example, with readable bytes 7e 01 02 7e 05 at index 0, the tail tag is at 3 and the
        // method returns 4.
        int tail = head == -1 ? -1 : buf.indexOf(head + 1, buf.writerIndex(), TAG);
        return tail == -1 ? -1 : tail + 1;
    }

    /**
     * 去标识位、反转义、校验并去掉校验码
     *
     * @param frame 完整的一帧
     * @return 消息头+消息体，非法帧返回null
     */
    public static ByteBuf getEscapeBytes(byte[] frame) {
        // A valid frame needs two tags plus at least the checksum byte in between.
        if (frame.length < 3 || frame[0] != TAG || frame[frame.length - 1] != TAG) {
            return null;
        }
        // Unescaping only shrinks data, so an array the size of the frame is always large enough.
        byte[] bytes = new byte[frame.length];
        int size = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            byte value = frame[i];
            if (value == ESCAPE) {
                // This consumes the byte after ESCAPE. 0x02 restores a TAG, and 0x01 leaves value
                // as ESCAPE. An escape as the last inner byte lands on the closing TAG, which is
                // neither code, so null is returned instead of reading past the end.
                i++;
                if (frame[i] == 0x02) {
                    value = TAG;
                } else if (frame[i] != 0x01) {
                    return null;
                }
            }
            bytes[size++] = value;
        }
        byte check = 0;
        // The checksum is the XOR of every unescaped byte except the last, which is the received
        // checksum itself.
        for (int i = 0; i < size - 1; i++) {
            check ^= bytes[i];
        }
        // This wraps the array without copying and excludes the checksum. A frame whose only inner
        // byte is a zero checksum gives an empty buffer.
        return check == bytes[size - 1] ? Unpooled.wrappedBuffer(bytes, 0, size - 1) : null;
    }
}
