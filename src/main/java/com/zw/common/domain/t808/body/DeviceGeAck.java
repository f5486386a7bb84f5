/*
 * Terminal general response body. It is a plain Lombok data holder that implements the T808MsgBody
 * marker interface.
 */
package com.zw.common.domain.t808.body;

import com.zw.common.domain.t808.T808MsgBody;

import lombok.Data;

/**
 * 终端通用应答
 */
@Data
public class DeviceGeAck implements T808MsgBody {

    private int msgSNACK;

    private int answerIDACK;

    private int result;

}
