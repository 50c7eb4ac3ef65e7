package com.mitator.saas.fresh.response;

import lombok.Getter;

/**
 * The store's loss-prevention options. white_list and key_products arrive as JSON text of a list.
 * Times are "HH:mm".
 */
@Getter
public class ProductLossConfig {
    private String monitoring_start_time;
    private String monitoring_end_time;
    private Object white_list;
    private Object key_products;
    private String exception_mark_switch;
    private double mark_recognition_rate;
    private double mark_recognition_price;
    private String exception_peel;
    private double peel_weight;
    private String exception_price_adjustment;
    private double price_adjustment_range;
    private double price_adjustment_amount;
    private double total_price_adjustment_range;
    private double total_price_adjustment_amount;
    private String exception_discount;
    private double single_discount;
    private double global_discount;
}
