package com.obberex.ynzzg.http;

import com.alibaba.fastjson.JSON;

import org.xutils.http.app.ResponseParser;
import org.xutils.http.request.UriRequest;

import java.lang.reflect.Type;

/**
 * xUtils 的返回解析: 用 fastjson 把 JSON 解析成回调要的类型(如 HttpResult&lt;WXPayBean&gt;)
 */
public class HttpResultParser implements ResponseParser<String> {
    @Override
    public void beforeRequest(UriRequest request) {
    }

    @Override
    public void afterRequest(UriRequest request) {
    }

    @Override
    public Object parse(Type resultType, Class<?> resultClass, String result) {
        return JSON.parseObject(result, resultType);
    }
}
