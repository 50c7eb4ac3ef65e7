package com.mitator.saas.fresh.domain.edge;

import lombok.Getter;
import lombok.Setter;

/**
 * A stock count of one product; weight in g.
 */
@Getter
@Setter
public class StocktakingBean {
    private String storeNo;
    private String deviceNo;
    private String plu;
    private String name;
    private Long weight;
    private Long recordTime;
}
