package com.mitator.saas.fresh.domain.commodity;

import lombok.Getter;
import lombok.Setter;

/**
 * A product of the store's catalogue; updatedTime is epoch ms.
 */
@Getter
@Setter
public class CommodityResp {
    private Long id;
    private String storeNo;
    private String plu;
    private String name;
    private Long price;
    private String priceUnit;
    private Integer selling;
    private Long updatedTime;
}
