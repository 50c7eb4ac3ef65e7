/*
 * One product to query for nutrition by name, code or plu, with the paging numbers current and
 * size, which stay 0 unless set.
 */
package com.mitator.fresh.image.client.sdk.vo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class FreshNutritionVM implements Serializable {

    /** 品名 */
    private String name;

    /** 品码 */
    private String code;

    /** 品号 */
    private String plu;

    private int current;
    private int size;
}
