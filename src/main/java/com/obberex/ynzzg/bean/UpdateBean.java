package com.obberex.ynzzg.bean;

public class UpdateBean {
    private String title;
    private String version;
    private String content;
    private boolean forceUpdate;
    private String lastForceVersion;
    private String downloadUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getLastForceVersion() {
        return lastForceVersion;
    }

    public void setLastForceVersion(String lastForceVersion) {
        this.lastForceVersion = lastForceVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
