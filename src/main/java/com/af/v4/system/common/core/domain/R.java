package com.af.v4.system.common.core.domain;

/**
 * 响应结果
 *
 * @param <T> 数据类型
 */
public class R<T> {
    /** 状态码 */
    private final int code;
    /** 消息 */
    private final String msg;
    /** 数据 */
    private final T data;

    private R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 成功
     *
     * @param data 数据
     * @return 结果
     */
    public static <T> R<T> ok(T data) {
        return new R<>(200, "操作成功", data);
    }

    /**
     * 失败
     *
     * @param code 状态码
     * @param msg  消息
     * @return 结果
     */
    public static <T> R<T> fail(int code, String msg) {
        return new R<>(code, msg, null);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
