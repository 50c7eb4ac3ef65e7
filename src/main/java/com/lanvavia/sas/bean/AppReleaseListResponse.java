/*
 * Holds a status code and message, plus a data block with the app type and its release list.
 */
package com.lanvavia.sas.bean;

import java.util.List;

/** 顶层响应包装 */
public class AppReleaseListResponse {
    public int code;
    public String message;
    public Data data;

    public static class Data {
        public String app_type;
        public List<AppReleaseBean> releases;
    }
}
