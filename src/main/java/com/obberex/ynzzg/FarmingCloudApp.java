package com.obberex.ynzzg;

import com.hmc.BaseApplication;
import com.obberex.ynzzg.core.LoginUserMgr;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.xutils.x;

import rxhttp.wrapper.param.RxHttp;

public class FarmingCloudApp extends BaseApplication {
    private static FarmingCloudApp instance;
    private static IWXAPI wxApi;

    public static FarmingCloudApp getInstance() {
        return instance;
    }

    /**
     * 本应用微信 AppId 对应的微信 API
     */
    public static IWXAPI getWXAPI() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(instance, instance.getString(R.string.wx_app_id), true);
        }
        return wxApi;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        wxApi = null;
        x.Ext.init(this);
        LoginUserMgr.getInstance().init(this);
        // 每个请求都带上登录用户的 token
        RxHttp.setOnParamAssembly(param -> param.addHeader("token", LoginUserMgr.getInstance().getToken()));
    }

    /**
     * 用户同意隐私政策后才初始化的 SDK: 向微信注册本应用
     */
    public void initSDK() {
        getWXAPI().registerApp(getString(R.string.wx_app_id));
    }
}
