/*
 * 替身：代替公共核心模块的统一响应体 R，只含本服务调用到的成员。
 */
package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * 响应信息主体
 *
 * @param <T> 数据类型
 */
public class R<T> {
    private static final int SUCCESS = 200;

    private int code;
    private String msg;
    private T data;

    public static <T> R<T> ok(T data) {
        return build(SUCCESS, null, data);
    }

    public static <T> R<T> fail(int code, String msg) {
        return build(code, msg, null);
    }

    private static <T> R<T> build(int code, String msg, T data) {
        R<T> result = new R<>();
        result.setCode(code);
        result.setMsg(msg);
        result.setData(data);
        return result;
    }

    /**
     * 将响应转为JSONObject（code、msg、data）
     */
    public JSONObject parseResponseJson() {
        return new JSONObject().put("code", code).put("msg", msg).put("data", JSONObject.wrap(data));
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
