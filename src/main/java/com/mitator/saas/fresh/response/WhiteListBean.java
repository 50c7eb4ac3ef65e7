package com.mitator.saas.fresh.response;

/**
 * One item of ProductLossConfig.white_list: a device exempt from loss prevention.
 */
public class WhiteListBean {
    public String licenseNo;
}
