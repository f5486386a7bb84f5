/*
 * Registration reply body. It holds the answered serial, the result value and the auth code as
 * plain Lombok fields.
 */
package com.zw.common.domain.t808.body;

import com.zw.common.domain.t808.T808MsgBody;

import lombok.Data;

/**
 * 终端注册应答
 */
@Data
public class RegisterAck implements T808MsgBody {

    private int msgSNACK;

    private int regRet;

    private String authCode;

}
