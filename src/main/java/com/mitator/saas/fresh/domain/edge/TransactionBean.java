package com.mitator.saas.fresh.domain.edge;

import lombok.Getter;
import lombok.Setter;

/**
 * One sale on the scale; weight in g, price and amount in fen.
 */
@Getter
@Setter
public class TransactionBean {
    private String storeNo;
    private String deviceNo;
    private String requestId;
    private String plu;
    private String name;
    private Long weight;
    private Long price;
    private Long amount;
    private Long recordTime;
}
