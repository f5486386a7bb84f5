package com.zw.eurekaclient.domain;

import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.original.Original;

import lombok.Data;

/**
 * 待转发的kafka消息
 */
@Data
public class T808Message {

    /**
     * 消息描述
     */
    private MsgDesc desc;

    /**
     * 未定型的转发内容，按Original读取
     */
    private Object data;

    /**
     * 转发内容
     */
    private Original original;

}
