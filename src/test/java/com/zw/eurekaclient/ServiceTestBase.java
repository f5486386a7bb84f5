package com.zw.eurekaclient;

import com.zw.common.domain.db.ThirdPlatForm;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.original.Original;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.protocol.t808.decode.T808Decoder;
import com.zw.common.protocol.t808.encode.T808Encoder;
import com.zw.common.status.F3StatusRecorder;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.eurekaclient.domain.T808Message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.springframework.boot.test.context.SpringBootTest;
import org.mockito.Answers;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.scheduling.TaskScheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The service's Spring context with the shipped application.yml, a Kafka broker in this JVM and
 * the Redis on localhost:6379. The Eureka client is off, and the scheduled tasks are called by the
 * tests rather than by a scheduler.
 */
@SpringBootTest(properties = "eureka.client.enabled=false")
@EmbeddedKafka(topics = "f3_808_forward", bootstrapServersProperty = "myKafka.bookers")
public abstract class ServiceTestBase {

    @MockBean(answer = Answers.CALLS_REAL_METHODS)
    protected TaskScheduler taskScheduler;

    @SpyBean
    protected F3StatusRecorder f3StatusRecorder;

    protected static ThirdPlatForm platform(String id, int port) {
        ThirdPlatForm third = new ThirdPlatForm();
        third.setId(id);
        third.setDescription(id);
        third.setPlatformIp("127.0.0.1");
        third.setPlatformPort(port);
        return third;
    }

    /**
     * A record as ConsumerThread queues it.
     */
    protected static T808Message message(ThirdPlatForm third, String mobile, byte[] headAndBody) {
        MsgDesc desc = new MsgDesc();
        desc.setMonitorId("m-" + mobile);
        desc.setMobile(mobile);
        desc.setSysTime(System.currentTimeMillis());
        Original original = new Original();
        original.setThird(third);
        original.setOriginal(headAndBody);
        T808Message message = new T808Message();
        message.setDesc(desc);
        message.setOriginal(original);
        return message;
    }

    /**
     * A local platform's listening socket; accept waits 30 s at most.
     */
    protected static ServerSocket listen() throws IOException {
        ServerSocket server = new ServerSocket(0);
        server.setSoTimeout(30000);
        return server;
    }

    /**
     * A local port that refuses connections.
     */
    protected static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A JT/T 808-2013 frame of head and body.
     */
    public static ByteBuf frame(int msgId, String mobile, String bodyHex) {
        T808MsgHead head = new T808MsgHead();
        head.setMsgID(msgId);
        head.setMobile(mobile);
        head.setMsgSN(7);
        return T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(head), Unpooled.wrappedBuffer(ByteBufUtil.decodeHexDump(bodyHex)));
    }

    /**
     * Unframes a frame, checks its head's ID and body length, and returns its body.
     */
    protected static ByteBuf body(byte[] frame, int msgId) {
        ByteBuf buf = T808Decoder.getEscapeBytes(frame);
        if (buf == null) {
            fail("not a valid frame: " + ByteBufUtil.hexDump(frame));
        }
        DeCodeHead head = new DeCodeHead(buf, JttProtocolTypeEnum.BASE_2013);
        assertEquals(msgId, head.getMsgID());
        assertTrue(head.isValidity());
        return buf;
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            fail("condition not met in 30 s");
        }
    }
}
