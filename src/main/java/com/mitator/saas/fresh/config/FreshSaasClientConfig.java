/*
 * Holds what is needed to reach the SaaS server: the base URL, the connection timeout in seconds
 * and the client authorization value. It has plain getters and setters with no checks.
 */
package com.mitator.saas.fresh.config;

/**
 * appAuth is kept as sent, "Basic " included.
 */
public class FreshSaasClientConfig {
    private String serverUrl;
    /**
     * A whole number of seconds, stored as given with no check on its range.
     */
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
