package com.obberex.ynzzg.utils;

import com.obberex.ynzzg.activity.base.BaseAppActivity;
import com.obberex.ynzzg.bean.HttpResult;
import com.obberex.ynzzg.core.listener.OnOperateSuccessListener;
import com.obberex.ynzzg.http.HttpConstants;
import com.obberex.ynzzg.http.RxHttpUtils;

import java.io.File;
import java.util.HashMap;

public class AppService {

    /**
     * 上传文件, 成功时回调返回的 data
     */
    public static void uploadFile(BaseAppActivity activity, File file, OnOperateSuccessListener listener) {
        activity.showDialog();
        RxHttpUtils.postFile(file, new RxHttpUtils.Callback() {
            @Override
            public void onResponse(HttpResult result) {
                activity.closeDialog();
                if (result.isSuccess()) {
                    listener.onOperateSuccess(result.getData());
                } else {
                    activity.handleHttpResp(result);
                }
            }

            @Override
            public void onError(Throwable e) {
                activity.handleHttpError(e);
            }
        });
    }

    /**
     * 修改头像和昵称, 回调返回 HttpResult
     */
    public static void updateUserInfo(BaseAppActivity activity, String avatar, String nickname,
                                      OnOperateSuccessListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("avatar", avatar);
        params.put("nickname", nickname);
        RxHttpUtils.post(HttpConstants.USER_HOST, "/sys/user/update", params, new RxHttpUtils.Callback() {
            @Override
            public void onResponse(HttpResult result) {
                listener.onOperateSuccess(result);
            }

            @Override
            public void onError(Throwable e) {
                activity.handleHttpError(e);
            }
        });
    }
}
