/*
 * Nutrition request made of the inherited device and store identity plus the list of products to
 * look up; toString also prints the inherited fields.
 */
package com.mitator.fresh.image.client.sdk.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
@Getter
@Setter
public class FreshNutritionReq extends FreshBaseEntity implements Serializable {

    /** 查询的品名菜品 */
    private List<FreshNutritionVM> products;

}
