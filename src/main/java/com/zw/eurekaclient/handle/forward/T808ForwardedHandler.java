/*
 * Answers the platform's replies on a forwarding link. A register reply (0x8100) with result 0
 * becomes an authentication message that carries the returned auth code. A general reply (0x8001)
 * with result 0x01 to message 0x0102 or 0x0200 starts a fresh registration, built from the
 * Register cached for the head's mobile. Both answers reuse the incoming head and go back on the
 * same channel as T808Message objects, which T808Encoder turns into bytes by message ID.
 */
package com.zw.eurekaclient.handle.forward;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.Auth;
import com.zw.common.domain.t808.body.ClientGeAck;
import com.zw.common.domain.t808.body.Register;
import com.zw.common.domain.t808.body.RegisterAck;
import com.zw.eurekaclient.component.SystemCache;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 消息处理
 */
@Component
public class T808ForwardedHandler {

    private final static Logger logger = LoggerFactory.getLogger(T808ForwardedHandler.class);
    @Autowired
    private SystemCache systemCache;

    /**
     * 业务处理
     *
     * @param ctx     内容
     * @param message 消息
     */
    public void handle(ChannelHandlerContext ctx, T808Message message) {
        T808MsgHead head = message.getMsgHead();
        // The switch unboxes this Integer, so a null ID throws NullPointerException; any ID other
        // than 0x8100 and 0x8001 falls through and nothing is sent.
        Integer msgId = head.getMsgID();
        switch (msgId) {
            case 0x8100:
                auth(message, ctx.channel());
                break;
            case 0x8001:
                refreshRegister(message, ctx.channel());
                break;
        }
    }

    /**
     * 鉴权
     */
    private void auth(T808Message message, Channel channel) {
        RegisterAck ack = (RegisterAck) message.getMsgBody();
        T808MsgHead head = message.getMsgHead();
        if (ack.getRegRet() != 0) {
            return;
        }
        // The received message object is reused, so every head field other than the ID stays as it
        // arrived and only the ID and body are replaced.
        head.setMsgID(0x0102);
        Auth auth = new Auth();
        auth.setAuthCode(ack.getAuthCode());
        message.setMsgBody(auth);
        channel.writeAndFlush(message);
    }

    /**
     * 需重新注册
     */
    private void refreshRegister(T808Message message, Channel channel) {
        T808MsgHead head = message.getMsgHead();

        ClientGeAck ack = (ClientGeAck) message.getMsgBody();
        // Any result other than 0x01 leaves the link as it is, and so does a 0x01 reply to an ID
        // other than 0x0102 or 0x0200.
        if (ack.getResult() != 0x01) {
            return;
        }
        int ackId = ack.getAckID();
        switch (ackId) {
            case 0x0102:
            case 0x0200:
                //重新注册
                reRegister(head, channel);
                break;
        }
    }

    /**
     * 重新注册
     */
    private void reRegister(T808MsgHead head, Channel channel) {
        Register register = systemCache.getRegister(head.getMobile());
        // Nothing is sent when the cache has no Register for this mobile or the cached one reports
        // itself invalid.
        if (Objects.isNull(register) || !register.isValid()) {
            logger.debug("手机号:{}未获取到监控对象缓存信息", head.getMobile());
            return;
        }
        // The head from the general reply is reused with only its ID changed, so fields such as
        // the mobile carry over unchanged.
        head.setMsgID(0x0100);
        T808Message message = new T808Message();
        message.setMsgHead(head);
        message.setMsgBody(register);
        channel.writeAndFlush(message);
    }
}
