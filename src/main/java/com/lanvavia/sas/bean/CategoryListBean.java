/*
 * Holds the goods category list returned by the server: a status code, a message and the list of
 * id and name pairs. Only the list can be replaced.
 */
package com.lanvavia.sas.bean;

import java.util.ArrayList;

/** 商品分类（Supermarket/getGrouponCategory） */
public class CategoryListBean {
    private int code;
    private String msg;
    private ArrayList<CategoryListModel> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public ArrayList<CategoryListModel> getData() {
        return data;
    }

    public void setData(ArrayList<CategoryListModel> data) {
        this.data = data;
    }

    /**
     * One category; the id is text, so it is compared as a string, not as a number.
     */
    public static class CategoryListModel {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
