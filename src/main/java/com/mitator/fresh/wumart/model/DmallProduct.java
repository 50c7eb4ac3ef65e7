/*
 * Holds one flat record of string and number fields; Lombok's @Data generates the getters,
 * setters, equals, hashCode and toString, and Serializable lets instances go through Java
 * serialization.
 */
package com.mitator.fresh.wumart.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class DmallProduct  implements Serializable {

    private Long id;

    private String regionNo;

    private String orgNo;

    private String cmd;

    private Integer deptCode;

    private String deptName;

    /**
     * Lombok keeps the underscore in accessor names, giving getPlu_No and setPlu_No.
     */
    private String plu_No;

    private String salesMode;

    private String unitPrice;

    private String packQuant;

    private String shelfLife;

    private Integer openPrice;

    private String posflag;

    private String itemCode;

    private String posSelect;

    private String tare;

    private String line1;

    private String line2;

    private String line3;

    private String line4;

    private String line5;

    private Integer lable;

    private String priceUp;

    private String priceLow;

    private String modifyDT;

    private String lastModifiedDate;
}
