/*
 * Terminal registration body. valid starts as true for a normally built instance. The Boolean
 * constructor builds an instance that carries only that flag.
 */
package com.zw.common.domain.t808.body;

import com.zw.common.domain.t808.T808MsgBody;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 终端注册
 */
@Data
@NoArgsConstructor
public class Register implements T808MsgBody {

    private Integer provinceId;

    private Integer cityId;

    private String venderName;

    private String deviceType;

    private String deviceImei;

    private Integer plateColor;

    private String plateLicense;

    /**
     * 注册信息是否有效
     */
    private boolean valid = true;

    /**
     * The argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public Register(Boolean valid) {
        this.valid = valid;
    }
}
