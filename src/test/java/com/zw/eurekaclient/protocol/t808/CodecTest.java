/*
 * Feeds byte streams to the 808 decoder through an EmbeddedChannel and checks the encoder's output
 * byte for byte. The decoder streams are split, padded, oversized or corrupted. The encoder checks
 * cover the auth and register bodies and the splitting of a long body. JUnit Jupiter creates a new
 * instance for each test method, so each test gets its own decoder and channel, and bytes left
 * over in one test never reach another. Decoded results come back through readInbound, which gives
 * null when nothing was decoded.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.Auth;
import com.zw.common.domain.t808.body.Register;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.eurekaclient.protocol.t808.encode.body.EnAuth;
import com.zw.eurekaclient.protocol.t808.encode.body.EnRegister;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

import static com.zw.eurekaclient.ServiceTestBase.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * T808Decoder's framing, T808Encoder's packages and the 2013 and 2019 body layouts.
 */
class CodecTest {

    /**
     * The encoders take the protocol version as the enum constant's name, not as the enum itself.
     */
    private static final String BASE_2013 = JttProtocolTypeEnum.BASE_2013.name();
    private static final String BASE_2019 = JttProtocolTypeEnum.BASE_2019.name();

    /**
     * Exposes how many bytes the decoder holds.
     */
    private static class Decoder extends T808Decoder {
        /**
         * actualReadableBytes is Netty's protected ByteToMessageDecoder count of bytes that are
         * buffered but not yet decoded, and this subclass makes it readable so a test can see
         * whether input was dropped.
         */
        int held() {
            return actualReadableBytes();
        }
    }

    private final Decoder decoder = new Decoder();

    /**
     * The decoder is the channel's only handler, and each writeInbound runs it at once on the test
     * thread.
     */
    private final EmbeddedChannel channel = new EmbeddedChannel(decoder);

    /**
     * This is a general-response frame: reply serial 0x0001, reply ID 0x0200, result 0. The
     * decoding tests reuse it as their known-good input.
     */
    private final byte[] ack = ByteBufUtil.getBytes(frame(0x8001, "013800000001", "0001020000"));

    /**
     * If no message was decoded, readInbound gives null and this line throws a
     * NullPointerException, so a missing frame fails the test instead of passing unnoticed.
     */
    private int readMsgId() {
        T808Message message = channel.readInbound();
        return message.getMsgHead().getMsgID();
    }

    @Test
    void framesAreCutFromTheStream() {
        // The first 5 bytes are only part of a frame, so the decoder has to keep them and emit
        // nothing yet.
        channel.writeInbound(Unpooled.wrappedBuffer(ack, 0, 5));
        assertNull(channel.readInbound());
        // The remaining bytes complete the frame held from the previous write, and exactly one
        // message comes out.
        channel.writeInbound(Unpooled.wrappedBuffer(ack, 5, ack.length - 5));
        assertEquals(0x8001, readMsgId());

        byte[] deviceAck = ByteBufUtil.getBytes(frame(0x0001, "013800000001", "0001020000"));
        // Forty zero bytes before any tag, then two frames back to back in one buffer: the zeros
        // must be skipped and both frames decoded in order, with nothing left over.
        channel.writeInbound(Unpooled.wrappedBuffer(new byte[40], ack, deviceAck));
        assertEquals(0x8001, readMsgId());
        assertEquals(0x0001, readMsgId());
        assertNull(channel.readInbound());
    }

    @Test
    void overEightThousandBytesWithNoTagAreDiscarded() {
        // 8001 bytes with no 0x7E in them; afterwards nothing may stay buffered, and the next
        // valid frame must still decode.
        channel.writeInbound(Unpooled.wrappedBuffer(new byte[8001]));
        assertEquals(0, decoder.held());
        channel.writeInbound(Unpooled.wrappedBuffer(ack));
        assertEquals(0x8001, readMsgId());
    }

    @Test
    void aWrongCheckCodeAndAnUnknownIdAreDropped() {
        byte[] wrongCheck = ack.clone();
        // Flipping bit 4 of the byte just before the closing tag corrupts the frame, so it must
        // yield no message.
        wrongCheck[wrongCheck.length - 2] ^= 0x10;
        channel.writeInbound(Unpooled.wrappedBuffer(wrongCheck));
        channel.writeInbound(frame(0x0200, "013800000001", "00"));
        // One null check covers both writes, because a message decoded from either of them would
        // be returned here first.
        assertNull(channel.readInbound());
    }

    @Test
    void authAndRegisterBodiesFollowTheirVersion() {
        Auth auth = new Auth();
        auth.setAuthCode("AUTH42");
        auth.setImei("860000000000001");
        auth.setVersion("V1.0");
        // In the 2013 layout the auth body is just the code's bytes, with no length prefix: six
        // characters, six bytes.
        assertEquals("415554483432", ByteBufUtil.hexDump(new EnAuth(auth, BASE_2013).getBuf()));
        // In the 2019 layout the body is a length byte (06), the code, the 15-byte IMEI, and the
        // version "V1.0" padded with 16 zero bytes to 20 bytes.
        assertEquals("06" + "415554483432" + "383630303030303030303030303031" + "56312e30" + "00".repeat(16),
                ByteBufUtil.hexDump(new EnAuth(auth, BASE_2019).getBuf()));

        Register register = new Register();
        register.setProvinceId(44);
        register.setCityId(100);
        register.setVenderName("ZW001");
        register.setDeviceType("T-100");
        register.setDeviceImei("D123456");
        register.setPlateColor(2);
        register.setPlateLicense("粤A12345");
        // The plate colour byte comes first, then the plate in GBK. The Chinese character takes
        // two bytes and each ASCII character one, so 7 characters give 8 bytes.
        String plate = "02" + "d4c1413132333435";
        // Layout: province 44 (0x002c) and city 100 (0x0064) as words, a 5-byte vendor, the model
        // padded after with 15 zeros to 20 bytes, a 7-byte device ID, then the plate.
        assertEquals("002c0064" + "5a57303031" + "542d313030" + "00".repeat(15) + "44313233343536" + plate,
                ByteBufUtil.hexDump(new EnRegister(register, BASE_2013).getBuf()));
        // In the 2019 layout the vendor is padded to 11 bytes. The model is padded in front to 30
        // bytes (25 zeros, then "T-100"). The device ID is padded after to 30 bytes (7 bytes plus
        // 23 zeros).
        assertEquals("002c0064" + "5a57303031" + "00".repeat(6) + "00".repeat(25) + "542d313030"
                        + "44313233343536" + "00".repeat(23) + plate,
                ByteBufUtil.hexDump(new EnRegister(register, BASE_2019).getBuf()));
    }

    @Test
    void aBodyOfOver1012BytesGoesOutInNumberedPackages() {
        T808MsgHead head = new T808MsgHead();
        head.setMsgID(0x0102);
        head.setMobile("013800000001");
        head.setDeviceType(BASE_2013);
        Auth auth = new Auth();
        // A 2013 auth body is the raw code, so these 1100 characters make a 1100-byte body, which
        // is expected to split into packages of 1012 and 88 bytes.
        auth.setAuthCode("A".repeat(1100));
        T808Message message = new T808Message();
        message.setMsgHead(head);
        message.setMsgBody(auth);
        EmbeddedChannel encoder = new EmbeddedChannel(new T808Encoder());
        encoder.writeOutbound(message);
        // Both package frames are expected in the first outbound buffer, one after the other.
        ByteBuf frames = encoder.readOutbound();
        for (int packageNo = 1; packageNo <= 2; packageNo++) {
            // The search starts one byte past the opening tag, so the next 0x7E found is the
            // closing tag; adding 1 keeps that tag inside the slice.
            int end = frames.indexOf(frames.readerIndex() + 1, frames.writerIndex(), (byte) 0x7E) + 1;
            byte[] frame = ByteBufUtil.getBytes(frames.readSlice(end - frames.readerIndex()));
            // The fully qualified name reaches the common decoder's getEscapeBytes, because the
            // local T808Decoder has the same simple name.
            DeCodeHead part = new DeCodeHead(com.zw.common.protocol.t808.decode.T808Decoder.getEscapeBytes(frame),
                    JttProtocolTypeEnum.BASE_2013);
            assertEquals(2, part.getPackageSum());
            assertEquals(packageNo, part.getPackageNO());
            assertEquals(packageNo == 1 ? 1012 : 88, part.getBodySize());
            assertTrue(part.isValidity());
        }
    }
}
