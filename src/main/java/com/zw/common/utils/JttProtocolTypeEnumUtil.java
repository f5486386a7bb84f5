/*
 * Tests a deviceType string against the 2019 protocol name.
 */
package com.zw.common.utils;

/**
 * 协议类型判断
 */
public final class JttProtocolTypeEnumUtil {

    private JttProtocolTypeEnumUtil() {
    }

    /**
     * @param deviceType 协议类型名称，见T808MsgHead.deviceType
     * @return 是否2019版本
     */
    public static boolean isCheckVersion2019ByType(String deviceType) {
        // Calling equals on the constant side makes a null deviceType give false instead of
        // throwing.
        return JttProtocolTypeEnum.BASE_2019.name().equals(deviceType);
    }
}
