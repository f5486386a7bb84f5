/*
 * Last inbound handler of a forwarding link that belongs to one third-party id. It records the
 * link in SystemCache as connected with its channel on activation and as disconnected on
 * deactivation. Each decoded T808Message goes to T808ForwardedHandler. The channel is closed on an
 * exception and when the writer-idle event fires.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.utils.ConstantUtil;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.handle.forward.T808ForwardedHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 解码成对象的消息处理
 */
public class T808MessageHandle extends ChannelInboundHandlerAdapter {
    private static final Logger logger = LoggerFactory.getLogger(T808MessageHandle.class);
    private final T808ForwardedHandler handler;
    private final SystemCache systemCache;
    /**
     * 第三方id
     */
    private final String thirdId;

    public T808MessageHandle(String thirdId, SystemCache systemCache, T808ForwardedHandler handler) {
        this.thirdId = thirdId;
        this.handler = handler;
        this.systemCache = systemCache;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        ctx.fireChannelActive();
        // Status 2 with the channel marks the link as connected; channelInactive stores 0 and a
        // null channel.
        systemCache.updateLinkStatus(thirdId, 2, ctx.channel());
    }


    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        try {
            // The cast assumes the pipeline delivers only T808Message objects here; any other type
            // throws ClassCastException, which goes on to exceptionCaught.
            T808Message message = (T808Message) msg;
            handler.handle(ctx, message);
        } finally {
            // 释放本次消息引用，避免内存泄露
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        ConstantUtil.linkErrorColse("T808转发",context.channel().toString(), cause);
        // Closing here also fires channelInactive, which marks the link as disconnected in the
        // cache.
        context.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx)  {
        ctx.fireChannelInactive();
        systemCache.updateLinkStatus(thirdId, 0, null);
        logger.info("链路断开:{}", ctx.channel().remoteAddress());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            // Only the writer-idle state closes the link; other idle states and other events are
            // ignored here.
            if (e.state() == IdleState.WRITER_IDLE) {
                ctx.close();
            }
        }
    }
}
