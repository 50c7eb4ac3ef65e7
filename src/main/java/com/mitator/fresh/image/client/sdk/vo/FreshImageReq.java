/*
 * Image request made of the inherited device and store identity plus the products, each a name,
 * code, plu and image URL entry; toString also prints the inherited fields.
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
public class FreshImageReq extends FreshBaseEntity implements Serializable {

    private List<FreshImageVM> products;

}
