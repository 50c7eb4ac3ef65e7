package com.mitator.saas.fresh.domain.commodity;

import lombok.Getter;
import lombok.Setter;

/**
 * A product of the scale sent to the store's catalogue; prices in fen.
 */
@Getter
@Setter
public class CommodityReq {
    private String storeNo;
    private String plu;
    private String name;
    private Long price;
    private String priceUnit;
}
