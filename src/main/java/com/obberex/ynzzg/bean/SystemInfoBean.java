package com.obberex.ynzzg.bean;

public class SystemInfoBean {
    private String appLaunchUrl;

    public String getAppLaunchUrl() {
        return appLaunchUrl;
    }

    public void setAppLaunchUrl(String appLaunchUrl) {
        this.appLaunchUrl = appLaunchUrl;
    }
}
