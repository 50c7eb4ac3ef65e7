/*
 * Holds the goods list returned by the server: a status code, a message and the list of items.
 * Each item carries its id, titles, price, stock, sale type, serial number, category ids, image
 * and unit. The bean exposes code and msg through setters only, and items through getters only.
 */
package com.lanvavia.sas.bean;

import java.util.ArrayList;

/** 商品列表（Supermarket/getGrouponGoods1），字段名即接口 JSON 键 */
public class GrouponGoodsBean {
    private int code;
    private String msg;
    private ArrayList<GrouponGoodsModel> data;

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public ArrayList<GrouponGoodsModel> getData() {
        return data;
    }

    public void setData(ArrayList<GrouponGoodsModel> data) {
        this.data = data;
    }

    /** One goods item; stock is in grams, online_type "weight" marks goods sold by weight. */
    public static class GrouponGoodsModel {
        private String id;
        private String title;
        private String subtitle;
        /**
         * Price stays as text, so any arithmetic has to parse it first.
         */
        private String price;
        /**
         * Stock is a whole int; an absent key leaves it 0.
         */
        private int stock;
        private String online_type;
        private String sn;
        /**
         * Kept as one string; this class does not split it.
         */
        private String category_ids;
        private String image;
        private String unit;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getPrice() {
            return price;
        }

        public int getStock() {
            return stock;
        }

        public String getOnline_type() {
            return online_type;
        }

        public String getSn() {
            return sn;
        }

        public String getCategory_ids() {
            return category_ids;
        }

        public String getImage() {
            return image;
        }

        public String getUnit() {
            return unit;
        }
    }
}
