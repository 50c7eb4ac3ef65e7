/*
 * Response item for a product lookup, holding paging and sort fields, the product's name, code,
 * plu and nutrition values, and a nested list of image entries, all kept as strings.
 */
package com.mitator.fresh.image.client.sdk.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class FreshFuzzyResp implements Serializable {

    /**
     * Every field, numeric ones included, is a String, so values such as heat or size have to be
     * parsed before any arithmetic.
     */
    private String size;
    private String current;
    private String orderBy;
    private String isAsc;
    private String start;
    private String end;
    private String name;
    private String code;
    private String plu;
    private String imageUrl;
    private String heat;
    private String fat;
    private String protein;
    private String carbohydrate;
    private List<Images> images;
    private String timestamp;
    private String storeNos;

    /**
     * One image entry with its own name and nutrition values, held in the images list.
     */
    @Setter
    @Getter
    @NoArgsConstructor
    public class Images implements Serializable {
        private String imageUrl;
        private String heat;
        private String fat;
        private String protein;
        private String carbohydrate;
        private String name;
    }

}
