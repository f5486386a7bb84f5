package com.zw.common.domain.db;

import com.alibaba.fastjson.annotation.JSONField;

import io.netty.channel.Channel;
import lombok.Data;

/**
 * 第三方平台
 */
@Data
public class ThirdPlatForm {

    private String id;

    private String description;

    private String platformIp;

    private Integer platformPort;

    /**
     * 链路状态 0:未连接 1:连接中 2:已连接
     */
    private int linkStatus;

    private int retryCount;

    @JSONField(serialize = false, deserialize = false)
    private Channel channel;

    /**
     * Key of every map that holds platforms: id:platformIp:platformPort.
     */
    @Override
    public String toString() {
        return id + ":" + platformIp + ":" + platformPort;
    }
}
