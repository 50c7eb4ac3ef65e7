/*
 * Checks a weighed sale against a loss-prevention config and forwards sales and stock records to a
 * cloud client. The main path, collectLossPreventProducts, first checks the device license, its
 * inputs, a JSON config, a monitoring time window and a device whitelist. It then runs each
 * enabled rule (key product, recognition mismatch, tare weight, price adjustment, discount) and
 * gathers the findings as exception details. Any findings are packed into one task and handed to
 * the AI update manager. The damage, stocktaking, transaction and monitor-upload methods share one
 * lazily fetched SaaS client and forward their payloads to it. Each of these five reporting
 * methods catches exceptions and returns an SFMqErrorCode instead of throwing.
 */
package com.mitator.scale.sync.product.lossprevent;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.mitator.auth.utils.MobileUtils;
import com.mitator.fresh.data.collector.client.util.CollectorUtils;
import com.mitator.fresh.data.collector.client.sdk.vo.ExceptionTaskDetailVO;
import com.mitator.recognition.SFAiFreshManager;
import com.mitator.recognition.SFAiUpdateManager;
import com.mitator.recognition.config.SFMethods;
import com.mitator.recognition.online.upload.bean.ExceptionTaskBean;
import com.mitator.recognition.util.GsonUtils;
import com.mitator.saas.fresh.domain.edge.DamageBean;
import com.mitator.saas.fresh.domain.edge.StocktakingBean;
import com.mitator.saas.fresh.domain.edge.TransactionBean;
import com.mitator.saas.fresh.response.KeyProductsBean;
import com.mitator.saas.fresh.response.ProductLossConfig;
import com.mitator.saas.fresh.response.WhiteListBean;
import com.mitator.saas.fresh.sdk.FreshSaasClient;
import com.mitator.saas.fresh.sdk.FreshSaasSettingsConfig;
import com.mitator.scale.sync.product.SFMqErrorCode;
import com.mitator.scale.sync.product.log.MqLogUtils;
import com.mitator.scale.sync.product.bean.SFLossPreventMonitorBean;
import com.mitator.scale.sync.product.bean.SFLossPreventProductBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The constructor is private, so callers obtain the object only through getInstance and all share
 * the one instance and its cached saasClient.
 */
public class SFLossPreventManager {

    /**
     * Created at most once, inside the synchronized block on lock, and never reset afterwards.
     */
    private static SFLossPreventManager instance;
    /**
     * Monitor that serialises the null check and construction in getInstance, so two threads
     * cannot each build an instance.
     */
    private static final Object lock = new Object();

    /**
     * Holds the application context rather than the caller's, so the process-wide singleton does
     * not keep a short-lived component alive.
     */
    private Context context;
    /**
     * Supplies the device id for each task and receives the finished exception tasks; the cast at
     * construction throws ClassCastException if SFAiFreshManager.getInstance returns any other
     * type.
     */
    private SFAiUpdateManager aiUpdateManager;
    /**
     * Source of the JSON loss-prevention config, which is re-read on every collect call, so a
     * changed config applies to the next sale without rebuilding this object.
     */
    private FreshSaasSettingsConfig settingsConfig;
    /**
     * Null until the first reporting call fetches it; once non-null it is kept and reused by
     * damage, stocktaking, transaction and uploadMonitorProducts.
     */
    private FreshSaasClient saasClient;

    private SFLossPreventManager(Context context) {
        this.context = context.getApplicationContext();
        // Both managers are fetched with the application context, so they stay bound to the same
        // context as this object.
        aiUpdateManager = (SFAiUpdateManager) SFAiFreshManager.getInstance(this.context);
        settingsConfig = FreshSaasSettingsConfig.getInstance(this.context);
    }

    /**
     * Only the first caller's context is used to build the instance; the context passed on any
     * later call is ignored.
     */
    public static SFLossPreventManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new SFLossPreventManager(context);
            }
        }
        return instance;
    }

    /**
     * 收集防盗损数据
     *
     * @param param       防盗损配置参数
     * @param product     当前结算商品
     * @param topProducts 识别结果集合
     */
    public SFMqErrorCode collectLossPreventProducts(SFLossPreventParam param,
                                                    SFLossPreventProductBean product,
                                                    List<SFLossPreventProductBean> topProducts) {
        // Checks run in a fixed order and each failure returns at once: license, null product,
        // null param, requestId, config text, config parsing, time window and whitelist. No rule
        // runs and nothing is recorded before all of these pass. SUCCESS comes back only when at
        // least one finding was submitted. Being outside the time window, being a whitelisted
        // device, and having no findings all return INVALID_STATUS, told apart only by their extra
        // message.
        try {
            // The license is read first because an empty one stops all work. The same value is
            // later matched against the whitelist and stored on the task.
            String licenseNo = SFMethods.getAuthLicenseNo(context);
            if (TextUtils.isEmpty(licenseNo)) {
                CollectorUtils.log("sf loss pre manager, LICENSE_NOT_ACTIVATED");
                return SFMqErrorCode.LICENSE_NOT_ACTIVATED;
            }

            if (product == null) {
                CollectorUtils.log("sf loss pre manager, PARAM_ERROR 商品为空");
                return SFMqErrorCode.PARAM_ERROR.setExtraMessage("商品为空(null)");
            }
            if (param == null) {
                CollectorUtils.log("sf loss pre manager, PARAM_ERROR 防盗损配置参数为空");
                return SFMqErrorCode.PARAM_ERROR.setExtraMessage("防盗损配置参数为空(null)");
            }

            // The requestId is required because it becomes the submitted task's request id.
            if (TextUtils.isEmpty(param.getRequestId())) {
                CollectorUtils.log("sf loss pre manager, PARAM_ERROR requestId为空");
                return SFMqErrorCode.PARAM_ERROR.setExtraMessage("requestId为空");
            }

            //5. 防盗损总配置
            final ProductLossConfig config;
            // The config arrives as a JSON string and is parsed fresh on every call; an empty
            // string returns PARAM_ERROR before parsing is tried.
            String productLossConfig = settingsConfig.getProductLossConfig().getProductLossConfig();
            if (TextUtils.isEmpty(productLossConfig)) {
                CollectorUtils.log("sf loss pre manager, PARAM_ERROR 未获取到防损配置信息");
                return SFMqErrorCode.PARAM_ERROR.setExtraMessage("未获取到防损配置信息");
            }
            // A parse that yields null is reported as PARAM_ERROR. Any exception thrown while
            // parsing is caught below and reported as UNKNOWN instead.
            config = GsonUtils.fromJson(productLossConfig, ProductLossConfig.class);
            if (config == null) {
                CollectorUtils.log("sf loss pre manager, PARAM_ERROR 防损配置信息解析失败");
                return SFMqErrorCode.PARAM_ERROR.setExtraMessage("防损配置信息解析失败");
            }
            //6. 防盗损监控时间
            boolean inMonitoringTime = CollectorUtils.isInMonitoringTime(config.getMonitoring_start_time(), config.getMonitoring_end_time());
            // Whether the present moment falls between monitoring_start_time and
            // monitoring_end_time is decided by CollectorUtils. Outside that window the sale is
            // not examined at all.
            if (!inMonitoringTime) {
                CollectorUtils.log("防盗损不在监听时间内");
                CollectorUtils.log("sf loss pre manager, INVALID_STATUS 防盗损不在监听时间内");
                return SFMqErrorCode.INVALID_STATUS.setExtraMessage("防盗损不在监听时间内");
            }

            //7. 防盗损白名单 - 符合白名单的设备不进行防盗损监控
            Object whiteList = config.getWhite_list();
            // white_list is held as an untyped object, so it is turned back into text and
            // re-parsed as a list of WhiteListBean. A licenseNo equal to this device's license
            // returns before any rule runs, so a whitelisted device never records a task.
            if (whiteList != null) {
                List<WhiteListBean> list = GsonUtils.fromJson(whiteList.toString(), new TypeToken<List<WhiteListBean>>() {
                }.getType());
                for (int i = 0; i < list.size(); i++) {
                    if (licenseNo.equals(list.get(i).licenseNo)) {
                        CollectorUtils.log("sf loss pre manager collect, in white list");
                        return SFMqErrorCode.INVALID_STATUS.setExtraMessage("当前设备为白名单设备，不进行监控");
                    }
                }
            }

            CollectorUtils.log("sf loss pre manager start process, param:" + param + ", product:" + product);

            //保存异常任务列表，在最后统一保存
            ArrayList<ExceptionTaskDetailVO> items = new ArrayList<>();

            //1. 是否为关键商品
            Object keyProducts = config.getKey_products();
            // Key product rule: each entry's text PLU is compared with the product's numeric PLU
            // turned into text, so 1001 matches "1001". The break means a PLU listed twice still
            // adds only one key_products item.
            if (keyProducts != null) {
                List<KeyProductsBean> list = GsonUtils.fromJson(keyProducts.toString(), new TypeToken<List<KeyProductsBean>>() {
                }.getType());
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).plu.equals(product.getPlu() + "")) {
                        ExceptionTaskDetailVO vo = new ExceptionTaskDetailVO();
                        vo.setExceptionType(ExceptionTaskDetailVO.ExceptionType.key_products.name());
                        HashMap<String, String> contentMap = new HashMap<>();
                        contentMap.put("option_key", ExceptionTaskDetailVO.ExceptionType.key_products.name());
                        contentMap.put("name", product.getName() + "");
                        contentMap.put("plu", product.getPlu() + "");
                        vo.setContent(GsonUtils.toJson(contentMap));
                        items.add(vo);
                        break;
                    }
                }
            }

            //2. 异常标记
            String exceptionMarkSwitch = config.getException_mark_switch();
            // Boolean.parseBoolean enables the rule only for the text "true", ignoring case; null
            // or any other text turns it off. The same holds for the peel, price-adjustment and
            // discount switches below. Only the first element of topProducts is used as the
            // recogniser's best guess, and a null or empty list skips both mark checks.
            if (Boolean.parseBoolean(exceptionMarkSwitch)) {
                if (topProducts != null && topProducts.size() > 0) {
                    SFLossPreventProductBean topProduct = topProducts.get(0);
                    // The rate is compared against the gap between the two match scores after each
                    // is multiplied by 100, so the threshold is in percentage points.
                    double markRecognitionRate = config.getMark_recognition_rate();
                    //置信度大于0时才进行判断
                    double topMatchScore = topProduct.getMatchScore();
                    // This gate reads the top result's score, so a settled product the
                    // recogniser did not score is still compared. A top score of 0 or below skips
                    // only the rate check; the price-difference check below still runs.
                    if (topMatchScore > 0) {
                        //2. 识别率
                        if (product.getPlu() != topProduct.getPlu()) {
                            // This is only checked when the top guess has a different PLU from the
                            // settled product. Example: top score 0.92 and product score 0.40 give
                            // a gap of 52, which is above a rate of 30, so a mark item is added
                            // that carries the top guess's name, PLU and its score times 100
                            // followed by "%".
                            if (Math.abs((topProduct.getMatchScore() * 100.0) - (product.getMatchScore() * 100.0)) > markRecognitionRate) {
                                ExceptionTaskDetailVO vo = new ExceptionTaskDetailVO();
                                vo.setExceptionType(ExceptionTaskDetailVO.ExceptionType.mark.name());
                                HashMap<String, String> contentMap = new HashMap<>();
                                contentMap.put("option_key", "mark_recognition_rate");
                                contentMap.put("recognizeName", topProduct.getName() + "");
                                contentMap.put("recognizePlu", topProduct.getPlu() + "");
                                contentMap.put("recognizeRate", CollectorUtils.formatDouble(topProduct.getMatchScore() * 100) + "%");
                                vo.setContent(GsonUtils.toJson(contentMap));
                                items.add(vo);
                            }
                        }
                    }

                    //3. 识别价差
                    double markRecognitionPrice = config.getMark_recognition_price();
                    // Flags only a top guess that is dearer than the settled product, by more than
                    // mark_recognition_price per unit. A cheaper guess is never flagged. Example:
                    // top 25.0 yuan and settled 10.0 yuan with a threshold of 5 give a gap of 15,
                    // which is above 5, so an item is added.
                    if (topProduct.getPlu() != product.getPlu() && topProduct.getUnitPriceYuan() > product.getUnitPriceYuan() && Math.abs(topProduct.getUnitPriceYuan() - product.getUnitPriceYuan()) > markRecognitionPrice) {
                        ExceptionTaskDetailVO vo = new ExceptionTaskDetailVO();
                        vo.setExceptionType(ExceptionTaskDetailVO.ExceptionType.mark.name());
                        HashMap<String, String> contentMap = new HashMap<>();
                        contentMap.put("option_key", "mark_recognition_price");
                        contentMap.put("recognizeName", topProduct.getName() + "");
                        contentMap.put("recognizePlu", topProduct.getPlu() + "");
                        contentMap.put("recognizePrice", topProduct.getUnitPriceYuan() + "元/" + topProduct.getPriceUnitStr());
                        vo.setContent(GsonUtils.toJson(contentMap));
                        items.add(vo);
                    }
                }
            }

            //3. 去皮重量
            String exceptionPeel = config.getException_peel();
            // Tare rule: the tare in grams must be strictly above peel_weight. Example: a
            // peel_weight of 50 and a tare of 80 add an item with weight "80g". A tare equal to
            // the limit passes.
            if (Boolean.parseBoolean(exceptionPeel)) {
                double peelWeight = config.getPeel_weight();
                if (product.getTareWeightG() > peelWeight) {
                    //不是计件商品才进行判断
                    if (!product.isCountProduct()) {
                        ExceptionTaskDetailVO vo = new ExceptionTaskDetailVO();
                        vo.setExceptionType(ExceptionTaskDetailVO.ExceptionType.peel.name());
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("option_key", "peel_weight");
                        hashMap.put("weight", product.getTareWeightG() + "g");
                        vo.setContent(GsonUtils.toJson(hashMap));
                        items.add(vo);

                        // Writes the tare and the limit to logcat at error level; this has no
                        // effect on the result.
                        Log.e("LDMLDM:去皮", "去皮异常" + product.getTareWeightG() + "g\n" + "peel_weight:" + peelWeight);
                    }
                }
            }

            //4. 调价
            String exceptionPriceAdjustment = config.getException_price_adjustment();
            // Price rules branch on the operation type. ModifyUnitPrice gets its own range and
            // amount checks. Every other type, including ModifyTotalPrice and the discount types,
            // gets the unit-price checks just below. ModifyTotalPrice also gets the total-price
            // checks.
            if (Boolean.parseBoolean(exceptionPriceAdjustment)) {
                //价格调整范围
                double priceAdjustRange = config.getPrice_adjustment_range();
                // price_adjustment_amount is an absolute difference in yuan, while
                // price_adjustment_range is a percentage of the original unit price.
                double priceAdjustment = config.getPrice_adjustment_amount();

                //如果操作类型为非调整单价时，需要实时判断单价
                if (param.getOperationType() != SFLossPreventParam.OperationType.ModifyUnitPrice) {
                    // A positive original price is needed as the baseline for comparison. It also
                    // keeps the range-rate division below from using a zero divisor.
                    if (product.getOriginalUnitPriceFen() > 0) {
                        /**
                         * price_adjustment_amount
                         */
                        if (Math.abs(product.getUnitPriceYuan() - product.getOriginalUnitPriceYuan()) > priceAdjustment) {
                            // Amount check example: original 20 yuan and current 15 yuan differ by
                            // 5, which is above an amount of 3, so an item is added. It records
                            // the raw yuan values, while the range item uses the formatted string
                            // getters.
                            ExceptionTaskDetailVO vo = new ExceptionTaskDetailVO();
                            vo.setExceptionType(ExceptionTaskDetailVO.ExceptionType.price_adjustment.name());
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("option_key", "price_adjustment");
                            hashMap.put("name", product.getName());
                            hashMap.put("plu", product.getPlu() + "");
                            hashMap.put("originalPrice", product.getOriginalUnitPriceYuan() + "元/" + product.getPriceUnitStr());
                            hashMap.put("currentPrice", product.getUnitPriceYuan() + "元/" + product.getPriceUnitStr());
                            vo.setContent(GsonUtils.toJson(hashMap));
                            items.add(vo);

                            Log.e("LDMLDM:单价改动金额异常", "永久改价");
                        }

                        /**
                         * price_adjustment_range
                         */
                        if (product.getOriginalUnitPriceFen() > 0) {
                            // priceMax is the allowed change in yuan. Example: an original price
                            // of 20 with a range of 10 gives 2.
                            double priceMax = product.getOriginalUnitPriceYuan() * (priceAdjustRange / 100.0);
                            double priceActual = Math.abs(product.getUnitPriceYuan() - product.getOriginalUnitPriceYuan());
                            if (priceMax < priceActual) {
                                //计算超出比例 (商品原价 - 商品最新单价) / 商品原价
                                double priceActualRate = (Math.abs(product.getOriginalUnitPriceYuan() - product.getUnitPriceYuan()) / product.getOriginalUnitPriceYuan()) * 100.0;
                                //原价与倒扣单价比例差
                                double priceExcessRate = priceActualRate - priceAdjustRange;

                                // Continuing the example: a change of 5 on 20 gives a rate of 25%,
                                // and 25 minus 10 gives a rangePercentage of "15%". The amount and
                                // range items can both be added for the same sale.
                                ExceptionTaskDetailVO vo = new ExceptionTaskDetailVO();
                                vo.setExceptionType(ExceptionTaskDetailVO.ExceptionType.price_adjustment.name());
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("option_key", "price_adjustment_range");
                                hashMap.put("name", product.getName());
                                hashMap.put("plu", product.getPlu() + "");
                                hashMap.put("originalPrice", product.getOriginalUnitPriceYuanStr() + "元/" + product.getPriceUnitStr());
                                hashMap.put("currentPrice", product.getUnitPriceYuanStr() + "元/" + product.getPriceUnitStr());
                                hashMap.put("range", CollectorUtils.formatDouble(priceAdjustRange) + "%");
                                hashMap.put("rangePercentage", CollectorUtils.formatDouble(priceExcessRate) + "%");
                                vo.setContent(GsonUtils.toJson(hashMap));
                                items.add(vo);
                                Log.e("LDMLDM:单价改动范围异常1", "");
                            }
                        }
                    }
                }

                /**
                 * 改价类型为调整单价时
                 */
                if (param.getOperationType() == SFLossPreventParam.OperationType.ModifyUnitPrice) {
                    // Same range formula and positive-original guard as the branch above, applied
                    // only when the unit price itself was edited.
                    if (product.getOriginalUnitPriceFen() > 0) {
                        /**
                         *  范围异常
                         */
                        double priceActual = Math.abs(product.getOriginalUnitPriceYuan() - product.getUnitPriceYuan());
                        double priceMax = product.getOriginalUnitPriceYuan() * priceAdjustRange / 100.0;
                        if (priceActual > priceMax) {
                            //计算超出比例 (商品原价 - 商品最新单价) / 商品原价
                            double priceActualRate = (Math.abs(product.getOriginalUnitPriceYuan() - product.getUnitPriceYuan()) / product.getOriginalUnitPriceYuan()) * 100.0;
                            //原价与倒扣单价比例差
                            double priceExcessRate = priceActualRate - priceAdjustRange;
                            ExceptionTaskDetailVO vo = new ExceptionTaskDetailVO();
                            vo.setExceptionType(ExceptionTaskDetailVO.ExceptionType.price_adjustment.name());
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("option_key", "price_adjustment_range");
                            hashMap.put("name", product.getName());
                            hashMap.put("plu", product.getPlu() + "");
                            hashMap.put("originalPrice", product.getOriginalUnitPriceYuanStr() + "元/" + product.getPriceUnitStr());
                            hashMap.put("currentPrice", product.getUnitPriceYuanStr() + "元/" + product.getPriceUnitStr());
                            hashMap.put("range", CollectorUtils.formatDouble(priceAdjustRange) + "%");
                            hashMap.put("rangePercentage", CollectorUtils.formatDouble(priceExcessRate) + "%");
                            vo.setContent(GsonUtils.toJson(hashMap));
                            items.add(vo);
                        }
                    }
                }

                /**
                 * 总价调整异常
                 * total_price_adjustment_range
                 */
                double totalPriceAdjustRange = config.getTotal_price_adjustment_range();
                // Total-price range check, done in yuan on the whole line's totals. Example:
                // original 50 and current 40 with a range of 10 give a limit of 5. The gap of 10
                // exceeds it, the rate is 20%, and the excess is 10%.
                if (param.getOperationType() == SFLossPreventParam.OperationType.ModifyTotalPrice) {
                    if (product.getOriginalUnitPriceFen() > 0) {
                        //原价 - 现价超出越界
                        double originalTotalPrice = product.getOriginalTotalPriceYuan(); //整单商品原价
                        double currentTotalPrice = product.getTotalPriceYuan();         //整单商品现价
                        double originalSubCurrent = originalTotalPrice - currentTotalPrice;
                        double originalSubCurrentMax = originalTotalPrice * totalPriceAdjustRange / 100.0;
                        // Taking the absolute value means both raising and lowering the total
                        // beyond the limit are flagged.
                        if (Math.abs(originalSubCurrent) > originalSubCurrentMax) {
                            double priceExcessRate = Math.abs(originalSubCurrent) / originalTotalPrice * 100.0;
                            //计算超出比例
                            double priceExcessRateResult = priceExcessRate - totalPriceAdjustRange;

                            ExceptionTaskDetailVO vo = new ExceptionTaskDetailVO();
                            vo.setExceptionType(ExceptionTaskDetailVO.ExceptionType.price_adjustment.name());
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("option_key", "total_price_adjustment_range");
                            hashMap.put("name", product.getName());
                            hashMap.put("plu", product.getPlu() + "");
                            //单位元
                            hashMap.put("originalPrice", CollectorUtils.formatDouble(originalTotalPrice) + "元");
                            hashMap.put("currentPrice", CollectorUtils.formatDouble(currentTotalPrice) + "元");
                            // The range is joined to the text as a raw double, for example
                            // "10.0%", while the other figures go through formatDouble.
                            hashMap.put("range", totalPriceAdjustRange + "%");
                            //计算超过百分比
                            hashMap.put("rangePercentage", CollectorUtils.formatDouble(priceExcessRateResult) + "%");
                            vo.setContent(GsonUtils.toJson(hashMap));
                            items.add(vo);
                        }
                    }
                }

                //改价类型为调整单价时
                if (param.getOperationType() == SFLossPreventParam.OperationType.ModifyUnitPrice) {
                    // Unlike the range check above, this amount check runs whatever the original
                    // price is. Example: original 0 and current 5 with an amount of 3 give a
                    // change of 5, which is above 3, so an item is added.
                    double priceChange = product.getOriginalUnitPriceYuan() - product.getUnitPriceYuan();
                    if (Math.abs(priceChange) > priceAdjustment) {
                        ExceptionTaskDetailVO vo = new ExceptionTaskDetailVO();
                        vo.setExceptionType(ExceptionTaskDetailVO.ExceptionType.price_adjustment.name());
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("option_key", "price_adjustment");
                        hashMap.put("name", product.getName());
                        hashMap.put("plu", product.getPlu() + "");
                        hashMap.put("originalPrice", product.getOriginalUnitPriceYuanStr() + "元/" + product.getPriceUnitStr());
                        hashMap.put("currentPrice", product.getUnitPriceYuanStr() + "元/" + product.getPriceUnitStr());
                        vo.setContent(GsonUtils.toJson(hashMap));
                        items.add(vo);
                    }
                }

                /**
                 * 总价改动金额异常
                 */
                double totalPriceAdjustment = config.getTotal_price_adjustment_amount();
                // Total amount check in yuan. Like the unit amount check it has no
                // positive-original guard, and a change exactly equal to the limit is not flagged.
                if (param.getOperationType() == SFLossPreventParam.OperationType.ModifyTotalPrice) {
                    //原总价 - 现总价
                    double originalTotalPrice = product.getOriginalTotalPriceYuan();
                    double currentTotalPrice = product.getTotalPriceYuan();
                    double priceChange = originalTotalPrice - currentTotalPrice;
                    if (Math.abs(priceChange) > totalPriceAdjustment) {
                        ExceptionTaskDetailVO vo = new ExceptionTaskDetailVO();
                        vo.setExceptionType(ExceptionTaskDetailVO.ExceptionType.price_adjustment.name());
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("option_key", "total_price_adjustment");
                        hashMap.put("name", product.getName());
                        hashMap.put("plu", product.getPlu() + "");
                        hashMap.put("originalPrice", CollectorUtils.formatDouble(originalTotalPrice) + "元");
                        hashMap.put("currentPrice", CollectorUtils.formatDouble(currentTotalPrice) + "元");
                        vo.setContent(GsonUtils.toJson(hashMap));
                        items.add(vo);
                    }
                }
            }

            //5. 折扣
            String exceptionDiscount = config.getException_discount();
            // Discount rule: an operation value below the configured minimum is flagged, and an
            // equal value is not. Example: a value of 7 against a single_discount of 8 adds an
            // item. Operation types other than SingleDiscount and AllDiscount add nothing here.
            if (Boolean.parseBoolean(exceptionDiscount)) {
                //单品
                if (param.getOperationType() == SFLossPreventParam.OperationType.SingleDiscount) {
                    double singleDiscount = config.getSingle_discount();
                    if (param.getOperationValue() < singleDiscount) {
                        ExceptionTaskDetailVO vo = new ExceptionTaskDetailVO();
                        vo.setExceptionType(ExceptionTaskDetailVO.ExceptionType.discount.name());
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("option_key", "single_discount");
                        hashMap.put("name", product.getName());
                        hashMap.put("plu", product.getPlu() + "");
                        hashMap.put("discount", param.getOperationValue() + "");
                        vo.setContent(GsonUtils.toJson(hashMap));
                        items.add(vo);
                    }
                } else if (param.getOperationType() == SFLossPreventParam.OperationType.AllDiscount) {
                    //整单
                    double globalDiscount = config.getGlobal_discount();
                    if (param.getOperationValue() < globalDiscount) {
                        ExceptionTaskDetailVO vo = new ExceptionTaskDetailVO();
                        vo.setExceptionType(ExceptionTaskDetailVO.ExceptionType.discount.name());
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("option_key", "global_discount");
                        hashMap.put("name", product.getName());
                        hashMap.put("plu", product.getPlu() + "");
                        hashMap.put("discount", param.getOperationValue() + "");
                        vo.setContent(GsonUtils.toJson(hashMap));
                        items.add(vo);
                    }
                }
            }

            //如果没有异常项目直接返回
            if (items.isEmpty()) {
                // No findings means no task is built or sent.
                return SFMqErrorCode.INVALID_STATUS.setExtraMessage("操作正常，不需要记录");
            }

            //生成异常任务并提交
            ExceptionTaskBean taskBean = new ExceptionTaskBean();
            // The task carries the caller's requestId, so the submitted record can be matched to
            // the operation that raised it.
            taskBean.setRequestId(param.getRequestId());
            // Fen values are cast to long, which drops any fractional part.
            taskBean.setAmount((long) product.getTotalPriceFen());
            taskBean.setPriceUnit("元/" + product.getPriceUnitStr());
            taskBean.setSerialNumber(MobileUtils.getSerial(context));
            taskBean.setPlu(product.getPlu() + "");
            taskBean.setName(product.getName());
            // For count products the weight field holds the piece count times 1000, so 3 pieces
            // are sent as 3000. Other products send their net grams, cut to a whole number.
            if (product.isCountProduct()) {
                //计件商品 重量为件数
                taskBean.setWeight(product.getPcsCount() * 1000L);
            } else {
                taskBean.setWeight((long) product.getNetWeightG());
            }
            taskBean.setPrice((long) product.getUnitPriceFen());
            taskBean.setPosNo(param.getScaleNo());
            taskBean.setOperator(param.getOperator());
            taskBean.setOperatorName(param.getOperatorName());
            taskBean.setTaskDetailVOList(items);
            taskBean.setProductVersion(param.getAppVersion());
            taskBean.setProductNo(param.getProductNo());
            // The store number comes from the auth data, like the license, and the device id comes
            // from the AI update manager.
            taskBean.setStoreNo(SFMethods.getAuthStoreNo(context));
            taskBean.setLicenseNo(licenseNo);
            taskBean.setRecordTime(System.currentTimeMillis());
            taskBean.setDeviceNo(aiUpdateManager.getDeviceId());

            // SUCCESS means this hand-off returned without throwing; anything thrown here or
            // earlier ends in the catch below.
            aiUpdateManager.collectExceptionTask(taskBean);
            CollectorUtils.log("sf loss pre manager, collect success");
            return SFMqErrorCode.SUCCESS;
        } catch (Exception e) {
            CollectorUtils.log("sf loss pre manager collect  exception:" + e.getMessage());
            // The exception's message becomes the extra message, so it may be null for exceptions
            // created without one.
            return SFMqErrorCode.UNKNOWN.setExtraMessage(e.getMessage());
        }
    }

    /**
     * 上报报损单据
     */
    public SFMqErrorCode damage(DamageBean bean) {
        // The client is fetched with a null context only while the cached field is null. A null
        // result returns UNINIT and the fetch is tried again on the next call. The client is
        // checked before the bean, so a null bean with no client reports UNINIT.
        try {
            if (saasClient == null) {
                saasClient = FreshSaasClient.getInstance(null);
            }
            if (saasClient == null) {
                MqLogUtils.log("sf loss pre manager, damage");
                return SFMqErrorCode.UNINIT.setExtraMessage("MQ服务未初始化");
            }

            if (bean == null) {
                MqLogUtils.log("sf loss pre manager, damage param is null");
                return SFMqErrorCode.PARAM_ERROR.setExtraMessage("参数为null");
            }

            // SUCCESS means the client call returned without throwing; the bean is passed on as it
            // came.
            saasClient.damage(bean);
            MqLogUtils.log("sf loss pre manager, damage success");
            return SFMqErrorCode.SUCCESS;
        } catch (Exception e) {
            MqLogUtils.log("sf loss pre manager damage exception:" + e.getMessage());
            return SFMqErrorCode.UNKNOWN.setExtraMessage(e.getMessage());
        }
    }

    /**
     * 上报盘点记录
     */
    public SFMqErrorCode stocktaking(StocktakingBean bean) {
        // Same lazy client fetch, order of checks and error codes as damage, but forwards a
        // stocktaking record.
        try {
            if (saasClient == null) {
                saasClient = FreshSaasClient.getInstance(null);
            }
            if (saasClient == null) {
                MqLogUtils.log("sf loss pre manager, stock taking");
                return SFMqErrorCode.UNINIT.setExtraMessage("MQ服务未初始化");
            }

            if (bean == null) {
                MqLogUtils.log("sf loss pre manager, stock taking param is null");
                return SFMqErrorCode.PARAM_ERROR.setExtraMessage("参数为null");
            }

            saasClient.stocktaking(bean);
            MqLogUtils.log("sf loss pre manager, stock taking success");
            return SFMqErrorCode.SUCCESS;
        } catch (Exception e) {
            MqLogUtils.log("sf loss pre manager stock taking exception:" + e.getMessage());
            return SFMqErrorCode.UNKNOWN.setExtraMessage(e.getMessage());
        }
    }

    /**
     * 上报交易记录
     */
    public SFMqErrorCode transaction(TransactionBean bean) {
        // Same pattern as damage, but forwards a transaction record.
        try {
            if (saasClient == null) {
                saasClient = FreshSaasClient.getInstance(null);
            }
            if (saasClient == null) {
                MqLogUtils.log("sf loss pre manager, transaction");
                return SFMqErrorCode.UNINIT.setExtraMessage("MQ服务未初始化");
            }

            if (bean == null) {
                MqLogUtils.log("sf loss pre manager, transaction param is null");
                return SFMqErrorCode.PARAM_ERROR.setExtraMessage("参数为null");
            }

            saasClient.transaction(bean);
            MqLogUtils.log("sf loss pre manager, transaction success");
            return SFMqErrorCode.SUCCESS;
        } catch (Exception e) {
            MqLogUtils.log("sf loss pre manager transaction exception:" + e.getMessage());
            return SFMqErrorCode.UNKNOWN.setExtraMessage(e.getMessage());
        }
    }

    /**
     * 上传防盗损商品列表
     */
    public SFMqErrorCode uploadMonitorProducts(String configId, List<SFLossPreventMonitorBean> products) {
        // Same lazy client fetch and UNINIT handling as the other reporting methods. configId is
        // passed on without any check.
        try {
            if (saasClient == null) {
                saasClient = FreshSaasClient.getInstance(null);
            }
            if (saasClient == null) {
                MqLogUtils.log("sf loss pre manager, upload monitor UNINIT");
                return SFMqErrorCode.UNINIT.setExtraMessage("MQ服务未初始化");
            }

            // A null list is replaced with an empty one, so an empty upload is still sent under
            // configId instead of failing.
            if (products == null) {
                products = new ArrayList<>();
            }

            ArrayList list = new ArrayList<>();

            for (SFLossPreventMonitorBean bean : products) {
                // Each product becomes a map of strings. PLU, status and unit price in fen are
                // written as decimal text, and the price unit gets the "元/" prefix.
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("name", bean.getName());
                hashMap.put("plu", String.valueOf(bean.getPlu()));
                hashMap.put("status", String.valueOf(bean.getStatus()));
                hashMap.put("price", String.valueOf(bean.getUnitPriceFen()));
                hashMap.put("priceUnit", "元/" + bean.getPriceUnitStr());
                list.add(hashMap);
            }

            // The built list is both uploaded and logged, so the log shows exactly what was sent.
            saasClient.uploadProductsConfig(list, configId);
            MqLogUtils.log("sf loss pre manager, upload monitor success:" + list);
            return SFMqErrorCode.SUCCESS;
        } catch (Exception e) {
            MqLogUtils.log("sf loss pre manager upload config exception:" + e.getMessage());
            return SFMqErrorCode.UNKNOWN.setExtraMessage(e.getMessage());
        }
    }

}
