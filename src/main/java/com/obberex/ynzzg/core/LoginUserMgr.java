package com.obberex.ynzzg.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.obberex.ynzzg.bean.user.LoginUserInfo;

/**
 * 登录用户管理: token 和用户信息存在 SharedPreferences 中, 重启后仍然有效
 */
public class LoginUserMgr {
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "userInfo";
    private static final LoginUserMgr INSTANCE = new LoginUserMgr();

    private SharedPreferences preferences;
    private String token;
    private LoginUserInfo userInfo;

    public static LoginUserMgr getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        preferences = context.getSharedPreferences("login_user", Context.MODE_PRIVATE);
        token = preferences.getString(KEY_TOKEN, null);
        userInfo = JSON.parseObject(preferences.getString(KEY_USER, null), LoginUserInfo.class);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        preferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public boolean isLogin() {
        return !TextUtils.isEmpty(token);
    }

    public String getMobile() {
        return userInfo == null ? "" : userInfo.getPhone();
    }

    public String getUserId() {
        return userInfo == null ? "" : userInfo.getUserId();
    }

    public LoginUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(LoginUserInfo userInfo) {
        this.userInfo = userInfo;
        preferences.edit().putString(KEY_USER, JSON.toJSONString(userInfo)).apply();
    }

    public void loginSuccess(LoginUserInfo userInfo) {
        setUserInfo(userInfo);
    }

    public void userLogout() {
        token = null;
        userInfo = null;
        preferences.edit().clear().apply();
    }
}
