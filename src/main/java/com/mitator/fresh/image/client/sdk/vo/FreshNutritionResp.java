/*
 * Nutrition result for one product; unlike the fuzzy response, its nutrition values are doubles
 * and its paging values are numbers, while start, end and storeNos are typed Object so they accept
 * any JSON value.
 */
package com.mitator.fresh.image.client.sdk.vo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FreshNutritionResp implements Serializable {

    private double carbohydrate;
    private String code;
    private int current;
    private Object end;
    private double fat;
    private double heat;
    private String imageUrl;
    private String name;
    private String plu;
    private double protein;
    private int size;
    private Object start;
    private Object storeNos;
    private long timestamp;


}
