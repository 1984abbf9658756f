/*
 * 替身：代替公共核心模块的业务异常 ServiceException，只含本服务调用到的成员。
 */
package com.af.v4.system.common.core.exception;

/**
 * 业务异常
 */
public final class ServiceException extends RuntimeException {
    private String message;
    private Integer code;
    private String detailMessage;

    public ServiceException() {
    }

    public ServiceException(String message) {
        this.message = message;
    }

    public ServiceException(String message, Integer code) {
        this.message = message;
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }
}
