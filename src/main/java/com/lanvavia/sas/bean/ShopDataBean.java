/*
 * Holds the server's shop list answer: a status code, a message and the shops, each with its uid
 * and name. A null or empty list means no shop is available.
 */
package com.lanvavia.sas.bean;

import java.util.List;

/** 门店列表（shop/list）：shopuid 作 shop_id 上送 */
public class ShopDataBean {
    private int code;
    private String msg;
    private List<ShopBean> data;

    public int getCode() {
        return code;
    }

    public List<ShopBean> getData() {
        return data;
    }

    public static class ShopBean {
        private String shopuid;
        private String name;

        public String getShopuid() {
            return shopuid;
        }

        public String getName() {
            return name;
        }
    }
}
