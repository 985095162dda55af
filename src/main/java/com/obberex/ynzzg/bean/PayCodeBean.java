package com.obberex.ynzzg.bean;

public class PayCodeBean {
    private String name;
    private String bothPayUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBothPayUrl() {
        return bothPayUrl;
    }

    public void setBothPayUrl(String bothPayUrl) {
        this.bothPayUrl = bothPayUrl;
    }
}
