/*
 * Turns the text of a weighing API response into a ParseResult holding the code, the message and a
 * list of GrouponGoodsModel records. The list may sit directly under "data" or under a nested
 * "data.data", and one shared Gson converts it using the prepared list type. On every normal
 * return, items is non-null.
 */
package com.lanvavia.sas.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvavia.sas.bean.GrouponGoodsBean;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 秤销接口 JSON 解析（data[] / data.data[] 两种返回形态）。
 */
public final class WeighApiResponseParser {

    private static final Gson GSON = new Gson();
    private static final Type LIST_TYPE = new TypeToken<ArrayList<GrouponGoodsBean.GrouponGoodsModel>>() {
    }.getType();

    private WeighApiResponseParser() {
    }

    public static class ParseResult {
        public int code;
        public String msg;
        public ArrayList<GrouponGoodsBean.GrouponGoodsModel> items;
    }

    /**
     * Items are filled only when code is 1 and a data entry exists. A missing code reads as 0, and
     * malformed text makes the JSONObject constructor throw. A data value that is a string or JSON
     * null leaves the list empty.
     */
    public static ParseResult parse(String json) throws Exception {
        ParseResult r = new ParseResult();
        r.items = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            r.code = 0;
            r.msg = "空响应";
            return r;
        }
        JSONObject root = new JSONObject(json);
        r.code = root.optInt("code", 0);
        r.msg = root.optString("msg", "");
        if (r.code != 1 || !root.has("data")) {
            return r;
        }
        Object dataObj = root.get("data");
        if (dataObj instanceof JSONArray) {
            r.items = GSON.fromJson(dataObj.toString(), LIST_TYPE);
        } else if (dataObj instanceof JSONObject) {
            JSONObject dobj = (JSONObject) dataObj;
            if (dobj.has("data")) {
                JSONArray arr = dobj.optJSONArray("data");
                if (arr != null) {
                    r.items = GSON.fromJson(arr.toString(), LIST_TYPE);
                }
            }
        }
        if (r.items == null) {
            r.items = new ArrayList<>();
        }
        return r;
    }
}
