/*
 * Encodes an authentication body whose layout depends on whether the device type passes the 2019
 * version check.
 */
package com.zw.eurekaclient.protocol.t808.encode.body;

import com.zw.common.domain.t808.body.Auth;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.JttProtocolTypeEnumUtil;
import com.zw.eurekaclient.protocol.t808.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 描述：鉴权。
 */
public class EnAuth extends T808EnCodeBody {

    private Auth auth;

    private String deviceType;

    public EnAuth(Auth auth, String deviceType) {
        this.auth = auth;
        this.deviceType = deviceType;
    }
    @Override
    public ByteBuf getBuf() {
        ByteBuf buf = Unpooled.buffer();
        byte[] bytes = CoderUtil.GBKStringToBytes(auth.getAuthCode());
        //2019版本增加鉴权长度
        if (JttProtocolTypeEnumUtil.isCheckVersion2019ByType(deviceType)) {
            buf.writeByte(bytes.length);
            buf.writeBytes(bytes);
            //IMEI
            buf.writeBytes(CoderUtil.GBKStringToBytesByLen(auth.getImei(),15));
            //软件版本
            buf.writeBytes(CoderUtil.GBKStringToBytesByLen(auth.getVersion(),20));
        } else {
            // The older layout has no length prefix, so the code fills the body to its end.
            buf.writeBytes(bytes);
        }
        return buf;

    }
}
