package com.obberex.ynzzg.bean;

import com.obberex.ynzzg.http.HttpResultParser;

import org.xutils.http.annotation.HttpResponse;

/**
 * 接口返回的统一格式: code 为 200 时成功
 */
@HttpResponse(parser = HttpResultParser.class)
public class HttpResult<T> {
    private int code;
    private String msg;
    private T data;

    public boolean isSuccess() {
        return code == 200;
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
