/*
 * Keeps the registry of third-party platforms keyed by their toString, opens a Netty TCP
 * connection to each and reopens it, and writes 808 messages to them while recording the status of
 * each send. Two Caffeine caches map a vehicle mobile number to a monitor id, and a monitor id to
 * Register data read from a Redis hash. putPlatformInfo registers a platform and connects it,
 * updateLinkStatus attaches the live channel, autoRefreshLink reconnects platforms by their link
 * status, and sendToMessage writes through the stored channel.
 */
package com.zw.eurekaclient.component;

import cn.hutool.core.text.StrSpliter;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.zw.common.domain.db.ThirdPlatForm;
import com.zw.common.domain.t808.ForwardMessage;
import com.zw.common.domain.t808.body.Register;
import com.zw.common.executor.TCPClientExecutor;
import com.zw.common.redis.RedisHelper;
import com.zw.common.redis.RedisKeyVariable;
import com.zw.common.status.F3Status;
import com.zw.common.status.F3StatusRecorder;
import com.zw.common.status.ForwardType;
import com.zw.eurekaclient.handle.forward.T808ForwardedHandler;
import com.zw.eurekaclient.protocol.t808.T808Decoder;
import com.zw.eurekaclient.protocol.t808.T808Encoder;
import com.zw.eurekaclient.protocol.t808.T808MessageHandle;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SystemCache {

    private static final Logger log = LoggerFactory.getLogger(SystemCache.class);

    private static final Map<String, ThirdPlatForm> PLAT_FORM_INFO = new ConcurrentHashMap<>();

    public static LoadingCache<String, Register> MONITOR_INFO_CACHE;// 注册信息
    public static LoadingCache<String, String> MONITOR_MOBILE_CACHE;// 手机号和监视id
    @Autowired
    private RedisHelper redisHelper;

    @Autowired
    private T808ForwardedHandler handler;

    @Autowired
    private F3StatusRecorder f3StatusRecorder;

    @Value("${system.isEscapeFlag}")
    private boolean escapeFlag;

    @PostConstruct
    public synchronized void initParam() {
        // Both caches hold up to 10000 entries, and an entry drops after ten minutes without being
        // read or written.
        MONITOR_INFO_CACHE = Caffeine.newBuilder().maximumSize(10000).expireAfterAccess(10, TimeUnit.MINUTES).recordStats().build(this::createRegisteredDevices);
        MONITOR_MOBILE_CACHE = Caffeine.newBuilder().maximumSize(10000).expireAfterAccess(10, TimeUnit.MINUTES).recordStats().build(this::createMonitorId);
    }


    public Register getRegister(String mobile) {
        // An unknown mobile loads the marker NO_MONITOR_ID, which stays cached, so getRegister
        // keeps returning null until putMonitorId overwrites it or the entry sits idle for ten
        // minutes.
        String monitorId = MONITOR_MOBILE_CACHE.get(mobile);
        if (monitorId != null && !Objects.equals(monitorId, "NO_MONITOR_ID")) {
            // A monitor missing from Redis is cached as new Register(false), so this returns a
            // non-null register marked invalid rather than null.
            return MONITOR_INFO_CACHE.get(monitorId);
        } else {
            return null;
        }
    }

    public ThirdPlatForm getPlatform(String platformId) { return PLAT_FORM_INFO.get(platformId); }


    public void putMonitorId(String mobile, String monitorId) {
        MONITOR_MOBILE_CACHE.put(mobile, monitorId);
    }

    private String createMonitorId(String mobile) {
        return "NO_MONITOR_ID";
    }

    private Register createRegisteredDevices(String monitorId) {
        return getNewRegister(monitorId);
    }

    /**
     * 获取新的注册信息
     *
     * @return 注册信息，redis中无监视信息时返回无效的注册信息
     */
    private Register getNewRegister(String monitorId) {
        Map<String, String> monitorInfo = redisHelper.getHashAllValues(String.format(RedisKeyVariable.MONITOR_INFO_UUID, monitorId), 10);
        if (!Objects.isNull(monitorInfo) && !monitorInfo.isEmpty()) {
            Register register = new Register();
            // Missing numeric fields default to "0", but a value that is not a number throws
            // NumberFormatException, which escapes through the cache get.
            register.setCityId(Integer.valueOf(monitorInfo.getOrDefault("cityId", "0")));
            register.setDeviceImei(monitorInfo.getOrDefault("deviceNumber", ""));
            register.setDeviceType(monitorInfo.getOrDefault("terminalType", ""));
            register.setPlateColor(Integer.valueOf(monitorInfo.getOrDefault("plateColor", "0")));
            register.setProvinceId(Integer.valueOf(monitorInfo.getOrDefault("provinceId", "0")));
            register.setVenderName(monitorInfo.getOrDefault("manufacturerId", ""));
            register.setPlateLicense(monitorInfo.getOrDefault("name", ""));
            return register;
        }
        return new Register(Boolean.FALSE);
    }


    /**
     * putIfAbsent ensures a key already present never opens a second connection. The platform is
     * in the map before its connection starts, so channelActive finds it.
     */
    public synchronized void putPlatformInfo(ThirdPlatForm thirdPlatForm) {
        // The same toString key is used later by sendToMessage, updateLinkStatus and the
        // T808MessageHandle built for this connection.
        String key = thirdPlatForm.toString();
        if (PLAT_FORM_INFO.putIfAbsent(key, thirdPlatForm) == null) {
            thirdPlatForm.setLinkStatus(0);
            startForwarded(thirdPlatForm);
        }
    }


    public void autoRefreshLink() {
        PLAT_FORM_INFO.forEach((key, platForm) -> {
            boolean isLink;
            // Worked case for status 1 with retryCount 0: the next four calls raise it to 1, 2, 3
            // and 4, and the fifth sees 4 > 3, resets it to 0 and reconnects, so a platform stuck
            // at 1 is retried every fifth call.
            switch (platForm.getLinkStatus()) {
                case 1:
                    isLink = platForm.getRetryCount() > 3;
                    if (!isLink) {
                        platForm.setRetryCount(platForm.getRetryCount() + 1);
                    }
                    break;
                case 2:
                    // Inside forEach this return skips only this platform; any status other than 1
                    // and 2 reconnects at once.
                    return;
                default:
                    isLink = Boolean.TRUE;
            }
            if (isLink) {
                platForm.setRetryCount(0);
                startForwarded(platForm);
            }
        });
    }


    public void updateLinkStatus(String platId, int linkStatus, Channel channel) {
        ThirdPlatForm platForm = PLAT_FORM_INFO.get(platId);
        if (platForm == null) {
            // A channel reported for a platform not in the registry is closed, so no connection
            // stays open without an entry.
            channel.close();
            return;
        }
        platForm.setChannel(channel);
        platForm.setLinkStatus(linkStatus);
    }

    public synchronized void startForwarded(ThirdPlatForm param) {
        try {
            ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel channel){
                    channel.pipeline()
                            .addLast(new T808Decoder())
                            .addLast(new T808Encoder())
                            .addLast("idleStateHandler", new IdleStateHandler(0, 0, 300))
                            .addLast(new T808MessageHandle(param.toString(), SystemCache.this, handler));
                }
            };
            TCPClientExecutor forwardTask = new TCPClientExecutor(param.getId(), param.getPlatformIp(), param.getPlatformPort(), channelInitializer);
            // Marked as connecting with no channel before the connection starts, so the
            // updateLinkStatus that supplies the channel comes after it.
            param.setLinkStatus(1);
            param.setChannel(null);
            forwardTask.start();
        } catch (Exception exception) {
            // If start throws, the platform has already been left at status 1 with no channel, so
            // autoRefreshLink will try it again later.
            log.error("服务器启动失败:{}", exception.getMessage(), exception);
        }
    }

    /**
     * 发送数据到第三方平台
     *
     * @param platId   平台id
     * @param mobile   车辆手机号
     * @param original 上传数据
     * @return 发送结果
     */
    public Integer sendToMessage(String platId, String mobile, byte[] original) {
        ThirdPlatForm third = PLAT_FORM_INFO.get(platId);
        // Return codes: 1 when the platform is not registered or has no channel, 3 when the
        // channel is not writable, and 0 once the write is queued.
        if (Objects.isNull(third) || Objects.isNull(third.getChannel())){
            // 消息未能送达
            return 1;
        }
        // Netty reports a channel as not writable when its outbound buffer is above the high water
        // mark, so the message is not queued here.
        if (!third.getChannel().isWritable()) {
            // 消息能发送 但是通道忙碌中
            return 3;
        }
        // Splits on ':', trimming parts and dropping empty ones, and keeps the first part as the
        // id to record; for example, "a:b:c" gives "a".
        List<String> platformInfos = StrSpliter.split(platId, ':', true, true);
        String platformId = platformInfos.get(0);
        f3StatusRecorder.record(mobile, platformId, new Date(), F3Status.F3_SENT, ForwardType.T808);
        ChannelFuture channelFutureTemp = third.getChannel().writeAndFlush(new ForwardMessage(escapeFlag, original));
        // 添加一个监听
        channelFutureTemp.addListener((ChannelFutureListener) future -> {
            if (future.cause() != null) {
                f3StatusRecorder.record(mobile, platformId, new Date(), F3Status.F3_FORWARD_FAIL, ForwardType.T808);
            } else {
                f3StatusRecorder.record(mobile, platformId, new Date(), F3Status.F3_FORWARD_SUCCESS, ForwardType.T808);
            }
        });
        return 0;
    }


}
