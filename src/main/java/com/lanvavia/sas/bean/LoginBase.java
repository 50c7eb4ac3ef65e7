/*
 * Holds the server's login answer: status code, message, and a nested data object whose user info
 * carries the session token and nickname. Every level may be null, so readers check each link in
 * turn.
 */
package com.lanvavia.sas.bean;

/** 登录结果（user/login）：data.userinfo 带 token 与昵称 */
public class LoginBase {
    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * Wraps the user info; absent in the answer, it stays null.
     */
    public static class DataBean {
        private UserinfoBean userinfo;

        public UserinfoBean getUserinfo() {
            return userinfo;
        }
    }

    /**
     * A null or empty token means no usable session.
     */
    public static class UserinfoBean {
        private String token;
        private String nickname;

        public String getToken() {
            return token;
        }

        public String getNickname() {
            return nickname;
        }
    }
}
