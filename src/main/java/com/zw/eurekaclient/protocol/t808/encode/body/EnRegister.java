/*
 * Encodes a registration body. It writes province and city as shorts, then three fixed-width ASCII
 * fields whose widths depend on the 2019 device-type check. The plate colour byte and the plate as
 * GBK text follow.
 */
package com.zw.eurekaclient.protocol.t808.encode.body;

import com.zw.common.domain.t808.body.Register;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.JttProtocolTypeEnumUtil;
import com.zw.eurekaclient.protocol.t808.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 描述：注册 消息体。
 */
public class EnRegister extends T808EnCodeBody {

    private Register register;

    private String deviceType;

    public EnRegister(Register register, String deviceType) {
        this.register = register;
        this.deviceType = deviceType;
    }

    @Override
    public ByteBuf getBuf() {
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(register.getProvinceId());
        buf.writeShort(register.getCityId());
        //厂商ID
        if (JttProtocolTypeEnumUtil.isCheckVersion2019ByType(deviceType)) {
            buf.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getVenderName(), 11));
            buf.writeBytes(CoderUtil.asciioPreBytesByLen(register.getDeviceType(), 30));
            buf.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getDeviceImei(), 30));
        } else {
            buf.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getVenderName(),5));
            buf.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getDeviceType(),20));
            buf.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getDeviceImei(),7));
        }
        buf.writeByte(register.getPlateColor());
        // The plate has no length prefix, so it runs to the end of the body and must be the last
        // field.
        buf.writeBytes(CoderUtil.GBKStringToBytes(register.getPlateLicense()));
        return buf;
    }
}
