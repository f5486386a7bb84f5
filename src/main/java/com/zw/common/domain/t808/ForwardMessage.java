/*
 * Holds bytes to forward. Lombok adds accessors and a constructor taking escapeFlag, then msgBody.
 */
package com.zw.common.domain.t808;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 转发报文：escapeFlag为true时msgBody为消息头+消息体，由编码器组帧；否则为完整的一帧
 */
@Data
@AllArgsConstructor
public class ForwardMessage {

    private boolean escapeFlag;

    private byte[] msgBody;

}
