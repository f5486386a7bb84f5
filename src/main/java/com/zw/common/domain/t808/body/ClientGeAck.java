/*
 * Platform general response body. It is a plain Lombok data holder that implements the T808MsgBody
 * marker interface.
 */
package com.zw.common.domain.t808.body;

import com.zw.common.domain.t808.T808MsgBody;

import lombok.Data;

/**
 * 平台通用应答
 */
@Data
public class ClientGeAck implements T808MsgBody {

    private int msgSNAck;

    private int ackID;

    private int result;

}
