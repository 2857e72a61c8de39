/*
 * Generic shape of every server reply, filled by JSON parsing: a result code, an error text and a
 * typed data payload.
 */
package com.callatix.smartfurniture.bean;

/**
 * 服务器应答: {"code":1,"error":"","data":{...}}
 */
public class BaseBean<T> {
    /**
     * Any other code from mode() is a failure described by getError.
     */
    public static final int OK = 1;

    private int code;
    private String error;
    private T data;

    /** 应答码, OK 为成功 */
    public int mode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public T getData() {
        return data;
    }
}
