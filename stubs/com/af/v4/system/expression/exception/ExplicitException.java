/*
 * 替身：代替表达式引擎模块中 Logic 主动抛出的异常 ExplicitException，只含本服务读取的成员。
 */
package com.af.v4.system.expression.exception;

/**
 * Logic主动抛出的异常
 */
public class ExplicitException extends RuntimeException {
    private final Integer code;
    private final String detailMessage;

    public ExplicitException(String message, Integer code, String detailMessage) {
        super(message);
        this.code = code;
        this.detailMessage = detailMessage;
    }

    public Integer getCode() {
        return code;
    }

    public String getDetailMessage() {
        return detailMessage;
    }
}
