/*
 * Decodes an authentication body by reading the whole body as GBK text into an Auth, which getBody
 * then returns.
 */
package com.zw.eurekaclient.protocol.t808.decode.body;

import com.zw.common.domain.t808.T808MsgBody;
import com.zw.common.domain.t808.body.Auth;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.utils.CoderUtil;

import io.netty.buffer.ByteBuf;

/**
 * 描述：解析鉴权。
 */
public class DeAuth extends AbstractDeCodeBody {

    private Auth auth = new Auth();

    public DeAuth(ByteBuf buf, int bodylength){
        // Consumes exactly bodylength bytes from the buffer's reader index, so bodylength must
        // match the bytes left for this body.
        auth.setAuthCode(CoderUtil.getGBKString(buf,bodylength));
    }


    @Override
    public T808MsgBody getBody() {
        return auth;
    }
}
