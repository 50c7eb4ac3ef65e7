package com.mitator.saas.fresh.response;

/**
 * One item of ProductLossConfig.key_products.
 */
public class KeyProductsBean {
    public String plu;
}
