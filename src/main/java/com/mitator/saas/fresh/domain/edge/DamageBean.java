package com.mitator.saas.fresh.domain.edge;

import lombok.Getter;
import lombok.Setter;

/**
 * Goods written off as damaged; weight in g, amount in fen.
 */
@Getter
@Setter
public class DamageBean {
    private String storeNo;
    private String deviceNo;
    private String plu;
    private String name;
    private Long weight;
    private Long amount;
    private Long recordTime;
}
