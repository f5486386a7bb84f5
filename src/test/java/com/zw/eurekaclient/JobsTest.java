/*
 * Runs the service's jobs end to end in the Spring context from ServiceTestBase: Kafka intake,
 * forwarding over a socket, replies through the inbound pipeline, link refresh and the send
 * watchdog. The tests share the autowired queue and caches and the static ForwardCache maps, so
 * @Order fixes their sequence. Each test leaves the queue empty and stops the senders it started.
 * The third-party platforms are local ServerSocket listeners.
 */
package com.zw.eurekaclient;

import com.zw.common.domain.db.ThirdPlatForm;
import com.zw.common.redis.RedisKeyVariable;
import com.zw.common.status.F3Status;
import com.zw.common.status.ForwardType;
import com.zw.common.utils.DateTimeUtil;
import com.zw.eurekaclient.component.F3ExecutorPool;
import com.zw.eurekaclient.component.ForwardCache;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.domain.T808Message;
import com.zw.eurekaclient.handle.forward.T808ForwardedHandler;
import com.zw.eurekaclient.protocol.t808.T808Decoder;
import com.zw.eurekaclient.protocol.t808.T808Encoder;
import com.zw.eurekaclient.protocol.t808.T808MessageHandle;
import com.zw.eurekaclient.queue.T808ForwardQueue;
import com.zw.eurekaclient.thread.ScheduledTask;
import com.zw.eurekaclient.work.T808ForwardWorker;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

/**
 * One test a job. Ordered, since the jobs share the service's one forward queue.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest extends ServiceTestBase {

    /**
     * Decodes text bodies taken from outbound frames.
     */
    private static final Charset GBK = Charset.forName("GBK");

    @Autowired
    private EmbeddedKafkaBroker broker;
    @Autowired
    private F3ExecutorPool threadPoolExecutor;
    /**
     * The service's own queue bean, which the Kafka consumer fills. Test 2 reads from it.
     */
    @Autowired
    private T808ForwardQueue queue;
    @Autowired
    private SystemCache systemCache;
    @Autowired
    private T808ForwardedHandler handler;
    @Autowired
    private ForwardCache forwardCache;
    @Autowired
    private ScheduledTask scheduledTask;

    @Test
    @Order(1)
    void startsTheKafkaThreadAndBothScheduledTasks() {
        // The pool must already run at least one thread, which the test name says is the Kafka
        // consumer.
        assertTrue(threadPoolExecutor.getActiveCount() >= 1);
        // taskScheduler is a mock, so this checks only that startup requested two fixed-delay
        // schedules. The tests invoke the tasks themselves.
        verify(taskScheduler, times(2)).scheduleWithFixedDelay(any(Runnable.class), any(Date.class), anyLong());
    }

    @Test
    @Order(2)
    void aRecordIsQueuedAndItsPlatformLinkStarted() throws Exception {
        try (ServerSocket server = listen();
             KafkaProducer<String, String> producer = new KafkaProducer<>(KafkaTestUtils.producerProps(broker),
                     new StringSerializer(), new StringSerializer())) {
            // The data field carries the target platform and the base64 original. The platform
            // points at the local listener, so intake should also open a link to it.
            String record = "{\"desc\":{\"monitorId\":\"m-1\",\"monitorName\":\"A1\",\"mobile\":\"013800000001\",\"sysTime\":1},"
                    + "\"data\":{\"third\":{\"id\":\"intake\",\"platformIp\":\"127.0.0.1\",\"platformPort\":"
                    + server.getLocalPort() + "},\"original\":\"AQID\"}}";
            // The empty and "null" records go first. Only one message is then taken and the queue
            // must be empty, so neither of them may be queued.
            for (String value : new String[] {"", "null", record}) {
                producer.send(new ProducerRecord<>("f3_808_forward", value));
            }
            producer.flush();

            // The 60 s preemptive timeout makes the test fail rather than hang if getMsg waits for
            // a message that never comes.
            T808Message message = assertTimeoutPreemptively(Duration.ofSeconds(60), queue::getMsg);
            assertArrayEquals(new byte[] {1, 2, 3}, message.getOriginal().getOriginal());
            // The platform key has the form id:ip:port.
            assertEquals("intake:127.0.0.1:" + server.getLocalPort(), message.getOriginal().getThird().toString());
            assertEquals(0, queue.getQueueSize());
            // accept returns only if the service connected within the listener's 30 s timeout.
            // Otherwise it throws and the test fails.
            server.accept().close();
        }
    }

    @Test
    @Order(3)
    void aQueuedMessageIsForwardedAsAFrame() throws Exception {
        try (ServerSocket server = listen()) {
            ThirdPlatForm third = platform("forward", server.getLocalPort());
            systemCache.putPlatformInfo(third);
            try (Socket link = server.accept()) {
                // Waits for link status 2 (connected) before queuing, so the worker finds an open
                // channel.
                await(() -> third.getLinkStatus() == 2);
                // Head plus body as queued. The body contains the tag and escape byte values,
                // which exercises escaping on the way out.
                byte[] headAndBody = ByteBufUtil.decodeHexDump("020000040138000000020001" + "7e7d0102");
                // A fresh platform object with the same id and port and no channel. Delivery can
                // then only go over the link cached for that key.
                queue.sendMsg(message(platform("forward", server.getLocalPort()), "013800000002", headAndBody));
                // Registers the worker's task name before it starts. The finally block stops it
                // through stopAllSendMsgTaskStatus and an interrupt.
                forwardCache.addTask("test-sender");
                Thread sender = new Thread(new T808ForwardWorker(queue, systemCache, "test-sender"));
                sender.start();
                try {
                    // A missing frame makes the read time out after 30 s instead of blocking the
                    // test.
                    link.setSoTimeout(30000);
                    // body() unframes the data and checks message ID 0x0200 and the length. The
                    // body must come back byte-identical after the escape round trip.
                    assertEquals("7e7d0102", ByteBufUtil.hexDump(body(readFrame(link.getInputStream()), 0x0200)));
                } finally {
                    forwardCache.stopAllSendMsgTaskStatus();
                    sender.interrupt();
                }
            }
        }
        // F3_SENT is expected by the time the frame has arrived. F3_FORWARD_SUCCESS may follow
        // later, so it gets up to 5 s. Both records carry the platform id, not the full key.
        verify(f3StatusRecorder).record(eq("013800000002"), eq("forward"), any(), eq(F3Status.F3_SENT), eq(ForwardType.T808));
        verify(f3StatusRecorder, timeout(5000)).record(eq("013800000002"), eq("forward"), any(),
                eq(F3Status.F3_FORWARD_SUCCESS), eq(ForwardType.T808));
    }

    @Test
    @Order(4)
    void aRegistrationReplyIsAnsweredWithAuthentication() throws IOException {
        // Goes through the service's decoder, handler and encoder, with no socket involved.
        EmbeddedChannel channel = pipeline();
        channel.writeInbound(frame(0x8100, "013800000003", "0007" + "00" + "415554483432"));
        // The reply must produce an authentication frame (0x0102) whose whole body is the GBK text
        // AUTH42.
        assertEquals("AUTH42", body(ByteBufUtil.getBytes(channel.readOutbound()), 0x0102).toString(GBK));

        channel.writeInbound(frame(0x8100, "013800000003", "0008" + "01"));
        // The second reply, with a different body, must produce no outbound frame.
        assertNull(channel.readOutbound());
    }

    @Test
    @Order(5)
    void aRejectedTerminalIsRegisteredAgainFromRedis() throws IOException {
        // Fills the monitor-info key template with the monitor id.
        String key = String.format(RedisKeyVariable.MONITOR_INFO_UUID, "m-redis");
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            // The hash goes to database 10, where the handler is expected to look up monitor info.
            jedis.select(10);
            // Field values the registration frame is expected to carry. The assertions below check
            // the province, city, manufacturer, plate colour and plate.
            jedis.hset(key, Map.of("provinceId", "44", "cityId", "100", "manufacturerId", "ZW001", "terminalType", "T-100",
                    "deviceNumber", "D123456", "plateColor", "2", "name", "粤A12345"));
            try {
                systemCache.putMonitorId("013800000004", "m-redis");
                // The second mobile maps to a monitor id that has no hash, for the negative case
                // below.
                systemCache.putMonitorId("013800000005", "m-not-in-redis");
                EmbeddedChannel channel = pipeline();
                // A platform general response for the first mobile should trigger a registration
                // (0x0100) built from Redis.
                channel.writeInbound(frame(0x8001, "013800000004", "0001" + "0200" + "01"));
                ByteBuf register = body(ByteBufUtil.getBytes(channel.readOutbound()), 0x0100);
                // Expected layout: province WORD, city WORD, five GBK bytes of manufacturer, 27
                // bytes not checked, the plate colour byte, and the plate text to the end.
                assertEquals(44, register.readShort());
                assertEquals(100, register.readShort());
                assertEquals("ZW001", register.readCharSequence(5, GBK));
                assertEquals(2, register.skipBytes(27).readByte());
                assertEquals("粤A12345", register.toString(GBK));

                channel.writeInbound(frame(0x8001, "013800000005", "0001" + "0200" + "01"));
                // With no hash for the monitor, the handler sends nothing.
                assertNull(channel.readOutbound());
            } finally {
                // The key is removed even when an assertion fails, so later runs start without it.
                jedis.del(key);
            }
        }
    }

    @Test
    @Order(6)
    void autoRefreshLinkReconnectsADownLinkAndWaitsOnAConnectingOne() throws Exception {
        try (ServerSocket server = listen()) {
            ThirdPlatForm down = platform("down", server.getLocalPort());
            systemCache.putPlatformInfo(down);
            // Accepting and then closing drops the link from the platform side.
            server.accept().close();
            // Waits until the service sees the link as unconnected (status 0).
            await(() -> down.getLinkStatus() == 0);
            // One refresh pass must reconnect. The next accept proves the new connection arrived
            // within 30 s.
            scheduledTask.autoRefreshLink();
            server.accept().close();
        }

        // A refused port, so connection attempts never succeed.
        ThirdPlatForm connecting = platform("connecting", closedPort());
        systemCache.putPlatformInfo(connecting);
        // Passes 1 to 4 find the link still connecting (status 1) and each raise retryCount by
        // one, reaching 4.
        for (int pass = 1; pass <= 4; pass++) {
            scheduledTask.autoRefreshLink();
            assertEquals(1, connecting.getLinkStatus());
            assertEquals(pass, connecting.getRetryCount());
        }
        // The fifth pass resets retryCount to 0. Status after that pass is not checked.
        scheduledTask.autoRefreshLink();
        assertEquals(0, connecting.getRetryCount());
    }

    @Test
    @Order(7)
    void theWatchdogStartsASenderOnlyAfterSixtySecondsWithoutSending() throws Exception {
        // A queued message with no running sender, which is what the watchdog is meant to notice.
        queue.sendMsg(message(platform("watchdog", closedPort()), "013800000006", new byte[] {1}));
        // 59 s idle is just under the 60 s threshold.
        long idleSince = DateTimeUtil.getNowSecondTimestamp() - 59;
        ForwardCache.SEND_MESSAGE_LAST_TIME = idleSince;
        scheduledTask.checkSendMessageTask();
        // The watchdog must leave the message queued and start no SEND_MESSAGE_TO_CLIENT_ task.
        assertEquals(1, queue.getQueueSize());
        assertFalse(ForwardCache.FORWARD_TASK_STATUS.keySet().stream().anyMatch(name -> name.startsWith("SEND_MESSAGE_TO_CLIENT_")));

        // 61 s idle crosses the threshold, so a sender must now be started.
        ForwardCache.SEND_MESSAGE_LAST_TIME = idleSince - 2;
        scheduledTask.checkSendMessageTask();
        assertTrue(ForwardCache.FORWARD_TASK_STATUS.keySet().stream().anyMatch(name -> name.startsWith("SEND_MESSAGE_TO_CLIENT_")));
        // The started sender must move the last-send time past idleSince.
        await(() -> ForwardCache.SEND_MESSAGE_LAST_TIME > idleSince);
        // Stops the started sender so it does not keep running into later tests.
        forwardCache.stopAllSendMsgTaskStatus();
    }

    /**
     * The inbound pipeline that SystemCache.startForwarded builds, on a platform it knows.
     */
    private EmbeddedChannel pipeline() throws IOException {
        // Registered so the handler knows the platform. The port refuses connections, but
        // EmbeddedChannel carries the bytes instead of a socket.
        ThirdPlatForm third = platform("pipeline", closedPort());
        systemCache.putPlatformInfo(third);
        // writeInbound feeds the decoder and then the handler. Anything the handler writes passes
        // through the encoder and is returned by readOutbound as a framed buffer.
        return new EmbeddedChannel(new T808Decoder(), new T808Encoder(), new T808MessageHandle(third.toString(), systemCache, handler));
    }

    private static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int value;
        // Reads up to and including the closing tag. The size check stops the opening tag from
        // ending the loop. End of stream returns whatever was read.
        while ((value = in.read()) != -1) {
            frame.write(value);
            if (value == 0x7E && frame.size() > 1) {
                break;
            }
        }
        return frame.toByteArray();
    }
}
