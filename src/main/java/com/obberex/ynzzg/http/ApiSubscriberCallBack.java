/*
 * Adapts the xUtils CommonCallback to two hooks. Successes go to onOk and errors go to onFail,
 * with the isOnCallback flag dropped, while cancellation and completion are ignored.
 */
package com.obberex.ynzzg.http;

import org.xutils.common.Callback;

/**
 * 自定义回调
 */
public abstract class ApiSubscriberCallBack<T> implements Callback.CommonCallback<T> {
    @Override
    public void onSuccess(T result) {
        onOk(result);
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        onFail(ex);
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
    }
    @Override
    public void onFinished() {
    }

    public abstract void onOk(T result);
    public abstract void onFail(Throwable throwable);
}
