package com.zw.common.domain.message;

import lombok.Data;

/**
 * 消息描述
 */
@Data
public class MsgDesc {

    /**
     * 监控对象id
     */
    private String monitorId;

    /**
     * 监控对象名称
     */
    private String monitorName;

    /**
     * 终端手机号
     */
    private String mobile;

    /**
     * 系统时间
     */
    private Long sysTime;

}
