package com.zw.eurekaclient.domain;

import io.netty.channel.Channel;
import lombok.Data;

/**
 * 链路连接信息
 */
@Data
public class LinkInfo {

    /**
     * 第三方id
     */
    private String thirdId;

    /**
     * 通道
     */
    private Channel channel;

    /**
     * 状态：
     * 0:未连接 2:已连接
     */
    private Integer active;

    /**
     * 最近一次链接时间
     */
    private Long lastLinkTime;

}
