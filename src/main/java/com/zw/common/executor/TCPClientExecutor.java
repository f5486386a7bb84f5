/*
 * Opens one outbound TCP connection per start call. Each call gets its own single-thread NIO event
 * loop group, and the shared initializer builds every new channel's pipeline. start returns at
 * once. The connect listener then either shuts the group down after logging the failure, or ties
 * the shutdown to the channel's close. As a result, each group lives only as long as its attempt
 * or its connection. Repeated calls are independent and each creates a new group.
 */
package com.zw.common.executor;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP客户端：每次start用自己的线程组发起连接，连接失败或通道关闭后释放线程组
 */
public class TCPClientExecutor {

    private static final Logger log = LoggerFactory.getLogger(TCPClientExecutor.class);

    /**
     * Used only to name the platform in the failure log.
     */
    private final String id;

    private final String ip;

    private final Integer port;

    /**
     * Installed on every channel this executor opens, so it must be shareable across connections.
     */
    private final ChannelInitializer<SocketChannel> channelInitializer;

    public TCPClientExecutor(String id, String ip, Integer port, ChannelInitializer<SocketChannel> channelInitializer) {
        this.id = id;
        this.ip = ip;
        this.port = port;
        this.channelInitializer = channelInitializer;
    }

    /**
     * 发起连接，不等待连接结果
     */
    public void start() {
        // One thread per connection attempt. The group belongs to this call alone and is released
        // by the listener below.
        EventLoopGroup group = new NioEventLoopGroup(1);
        new Bootstrap().group(group).channel(NioSocketChannel.class).handler(channelInitializer)
                .connect(ip, port).addListener((ChannelFutureListener) future -> {
                    if (future.isSuccess()) {
                        // Shutting the group down when the channel closes frees its thread once
                        // the link drops. Without this, every reconnect would leave a live thread
                        // behind.
                        future.channel().closeFuture().addListener(closed -> group.shutdownGracefully());
                    } else {
                        // On a failed future, cause() holds the connect exception, for example a
                        // refused port.
                        log.error("平台:{}连接{}:{}失败:{}", id, ip, port, future.cause().getMessage());
                        // There is no channel to wait on, so the group is released immediately.
                        group.shutdownGracefully();
                    }
                });
    }
}
