/*
 * Collects request roots and relative paths as interface constants. The roots come from ApiConfig,
 * so they follow the sas.base.url system property when it is set. Two pairs share one path:
 * getGrouponGoods2 with weighProducts, and getGoodsLists with weighAiProducts.
 */
package com.lanvavia.sas.http;

import com.lanvavia.sas.config.ApiConfig;

public interface POSApiSerview {
    /**
     * POS 根域名：来自 {@link ApiConfig#BASE_URL}。
     */
    String POS_ROOT_URL = ApiConfig.BASE_URL;

    /**
     * 业务接口前缀（同 base + /api/）。本文件路径不要重复带 {@code api/}。
     */
    String POS_URL = ApiConfig.API_PREFIX;

    String version = "AICVersion.txt";

    String operateDetails = "shop/operateDetails";

    String login = "user/login";
    String getGrouponCategory = "Supermarket/getGrouponCategory";
    String getGrouponGoods2 = "weigh/products";
    String getGoodsLists = "weigh/ai-products";

    String branding = "public/v1/branding";
    /** 版本更新：{@code app=retail_weigh} 写在路径中 */
    String appReleases = "public/v1/app-releases?app=retail_weigh";

    String shopList = "shop/list";

    /** 无 weigh 前缀的历史路径 */
    String legacyGoodsList = "Supermarket/getGrouponGoods1";

    String weighProducts = "weigh/products";
    String weighAiProducts = "weigh/ai-products";
}
