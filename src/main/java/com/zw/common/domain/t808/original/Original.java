package com.zw.common.domain.t808.original;

import com.zw.common.domain.db.ThirdPlatForm;

import lombok.Data;

/**
 * 转发的原始报文及其目标平台
 */
@Data
public class Original {

    /**
     * 目标平台
     */
    private ThirdPlatForm third;

    /**
     * 原始报文，JSON中为base64
     */
    private byte[] original;

}
