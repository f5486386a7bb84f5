/*
 * Terminal authentication body. Lombok generates its accessors, equals, hashCode and toString.
 */
package com.zw.common.domain.t808.body;

import com.zw.common.domain.t808.T808MsgBody;

import lombok.Data;

/**
 * 终端鉴权
 */
@Data
public class Auth implements T808MsgBody {

    private String authCode;

    private String imei;

    private String version;

}
