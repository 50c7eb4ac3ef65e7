package com.mitator.fresh.model.sync.client.config;

/**
 * serverUrl ends with '/'; appAuth is the bare credential, without "Basic ".
 */
public class ClientConfig {
    private String serverUrl;
    private int connectTimeOutInSeconds;
    private String appAuth;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public int getConnectTimeOutInSeconds() {
        return connectTimeOutInSeconds;
    }

    public void setConnectTimeOutInSeconds(int connectTimeOutInSeconds) {
        this.connectTimeOutInSeconds = connectTimeOutInSeconds;
    }

    public String getAppAuth() {
        return appAuth;
    }

    public void setAppAuth(String appAuth) {
        this.appAuth = appAuth;
    }
}
