/*
 * Tests that SFLossPreventManager turns a weighed sale into an exception task only when the stored
 * loss-prevention rules are broken, and that its report methods succeed only after MqttManager has
 * been initialised. Each test starts from a fresh process through ScaleSdkEnv, writes the licence
 * file and stores RULES as if the server had sent them. It then calls collectLossPreventProducts
 * and reads back the task that UploadDataManager keeps under the request id. optionKeys turns that
 * task into the list of rule keys that fired, in stored order, so each expected list names the
 * broken rules. The broker and cloud in servers are started once and shared by every test in the
 * class.
 */
package com.mitator.scale.sync.product.lossprevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mitator.check.jni.ImageProc;
import com.mitator.fresh.data.collector.client.sdk.vo.ExceptionTaskDetailVO;
import com.mitator.recognition.online.upload.UploadDataManager;
import com.mitator.recognition.online.upload.bean.ExceptionTaskBean;
import com.mitator.recognition.util.GsonUtils;
import com.mitator.saas.fresh.domain.edge.DamageBean;
import com.mitator.saas.fresh.domain.edge.StocktakingBean;
import com.mitator.saas.fresh.domain.edge.TransactionBean;
import com.mitator.saas.fresh.response.ProductLossConfig;
import com.mitator.saas.fresh.sdk.FreshSaasSettingsConfig;
import com.mitator.scale.sync.product.SFMqErrorCode;
import com.mitator.scale.sync.product.SFMqServiceConfig;
import com.mitator.scale.sync.product.bean.SFLossPreventMonitorBean;
import com.mitator.scale.sync.product.bean.SFLossPreventProductBean;
import com.mitator.scale.sync.product.mqtt.MqEvents;
import com.mitator.scale.sync.product.mqtt.MqttManager;
import com.mitator.scale.sync.product.mqtt.ScaleSdkEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SFLossPreventManagerTest {
    /**
     * The white list holds only L-other, so the scale's own licence L7 is still checked. PLU 2001
     * is a key product, and the numbers are the limits the tests probe: 0.8 and 0.9 for discounts,
     * 50 for tare, and 20 and 3 (unit price) or 10 and 8 (total) for price changes. The list
     * fields are JSON arrays held as strings, which is why they are escaped twice.
     */
    private static final String RULES = "{\"white_list\":\"[{\\\"licenseNo\\\":\\\"L-other\\\"}]\","
            + "\"key_products\":\"[{\\\"plu\\\":\\\"2001\\\"}]\","
            + "\"exception_mark_switch\":\"true\",\"mark_recognition_rate\":30,\"mark_recognition_price\":5,"
            + "\"exception_peel\":\"true\",\"peel_weight\":50,"
            + "\"exception_price_adjustment\":\"true\",\"price_adjustment_range\":20,\"price_adjustment_amount\":3,"
            + "\"total_price_adjustment_range\":10,\"total_price_adjustment_amount\":8,"
            + "\"exception_discount\":\"true\",\"single_discount\":0.8,\"global_discount\":0.9}";

    /**
     * As a class rule it runs once per class and sets the system properties that point the SDK's
     * cloud and MQTT URLs at these servers before any test builds the SDK.
     */
    @ClassRule
    public static final ScaleSdkEnv.Servers servers = new ScaleSdkEnv.Servers();
    private Application app;
    private SFLossPreventManager manager;

    @Before
    public void setUp() throws Exception {
        // Clears the SDK singletons, so the manager and the upload store are rebuilt in each test
        // and carry nothing over from the one before.
        app = ScaleSdkEnv.newProcess();
        // the scale as activation leaves it: licence L7 of store S7
        Files.write(new File(ImageProc.getLicenseInfoFilePathInner(app)).toPath(),
                "licenseNo=L7\nstoreNo=S7\n".getBytes(StandardCharsets.UTF_8));
        // The config is stored before the manager is first fetched. Later calls to storeConfig in
        // a test still change the result of the next collect call, so the manager reads the config
        // on every call.
        storeConfig(RULES);
        manager = SFLossPreventManager.getInstance(app);
    }

    /** As ProductLossConfigFetcher keeps what the server answers. */
    private void storeConfig(String serverJson) {
        // The JSON is parsed into ProductLossConfig and written back, so the stored text uses that
        // class's field names and types rather than the raw server text.
        FreshSaasSettingsConfig.getInstance(app).getProductLossConfig()
                .setProductLossConfig(GsonUtils.toJson(GsonUtils.fromJson(serverJson, ProductLossConfig.class)));
    }

    /**
     * Each call gets a new random request id, so each task can be looked up on its own. A null
     * type stands for plain settling with no price or discount operation, and value carries the
     * discount ratio for the discount types.
     */
    private static SFLossPreventParam param(SFLossPreventParam.OperationType type, double value) {
        SFLossPreventParam param = new SFLossPreventParam();
        param.setRequestId(UUID.randomUUID().toString());
        param.setOperationType(type);
        param.setOperationValue(value);
        param.setScaleNo("POS-1");
        param.setOperator("u1");
        return param;
    }

    /** 1.5 kg at the given unit price, first priced at 10.00 yuan/kg (15.00 in all), no tare. */
    private static SFLossPreventProductBean product(long plu, double unitPriceFen, double score) {
        SFLossPreventProductBean product = new SFLossPreventProductBean();
        product.setPlu(plu);
        product.setName("p" + plu);
        product.setMatchScore(score);
        product.setUnitPriceFen(unitPriceFen);
        product.setOriginalUnitPriceFen(1000);
        product.setNetWeightG(1500);
        // The total follows the unit price while the originals stay at 1000 and 1500. For example,
        // 650 fen/kg gives 975 fen against 1500.
        product.setTotalPriceFen(unitPriceFen * 1.5);
        product.setOriginalTotalPriceFen(1500);
        product.setPriceUnitStr("kg");
        return product;
    }

    private List<String> optionKeys(SFLossPreventParam param, SFLossPreventProductBean product,
                                    SFLossPreventProductBean... top) {
        // The varargs are the recogniser's ranked results, and the product under test may be its
        // own top result.
        SFMqErrorCode code = manager.collectLossPreventProducts(param, product, Arrays.asList(top));
        ExceptionTaskBean task = UploadDataManager.getInstance(app).getExceptionByRequestId(param.getRequestId());
        List<String> keys = new ArrayList<>();
        if (task != null) {
            for (ExceptionTaskDetailVO vo : task.getTaskDetailVOList()) {
                // Each detail's content is a JSON object, and its option_key names the rule that
                // produced the detail.
                keys.add(GsonUtils.fromJson(vo.getContent(), Map.class).get("option_key").toString());
            }
        }
        // Ties the result code to the stored task: SUCCESS only when details were stored,
        // INVALID_STATUS when none were. The key list is used as the message, so a failure shows
        // which rules fired.
        assertEquals(keys.toString(), keys.isEmpty() ? SFMqErrorCode.INVALID_STATUS : SFMqErrorCode.SUCCESS, code);
        return keys;
    }

    @Test
    public void settledKeyProductWithHeavyTareBecomesAnExceptionTask() {
        SFLossPreventParam param = param(null, 0);
        SFLossPreventProductBean product = product(2001, 1000, 0.9);
        product.setTareWeightG(80);

        assertEquals(Arrays.asList("key_products", "peel_weight"), optionKeys(param, product, product));
        ExceptionTaskBean task = UploadDataManager.getInstance(app).getExceptionByRequestId(param.getRequestId());
        // Weight is the 1500 g net weight and amount is 1500 fen, which here is both the current
        // and the original total.
        assertEquals(1500L, (long) task.getWeight());
        assertEquals(1500L, (long) task.getAmount());
        // The bean's unit "kg" is stored with a currency prefix.
        assertEquals("元/kg", task.getPriceUnit());
        String json = GsonUtils.toJson(task);
        // Licence and store come from the licence file written in setUp, not from the parameters.
        assertTrue(json, json.contains("\"licenseNo\":\"L7\"") && json.contains("\"storeNo\":\"S7\""));
    }

    @Test
    public void productWithinTheRulesGivesNoTask() {
        SFLossPreventProductBean countProduct = product(1001, 1000, 0.9);
        // A count product with the same 80 g tare is not flagged, and PLU 1001 is not a key
        // product.
        countProduct.setCountProduct(true);
        countProduct.setTareWeightG(80);
        assertEquals(Collections.emptyList(), optionKeys(param(null, 0), countProduct, countProduct));
        // The manager sets the reason on the shared enum constant, so reading it right after the
        // call gives the reason for that rejection.
        assertEquals("操作正常，不需要记录", SFMqErrorCode.INVALID_STATUS.getExtraMessage());
    }

    @Test
    public void noCheckWithoutLicenceOrConfigOutsideTheWindowOrOnTheWhiteList() throws Exception {
        SFLossPreventParam param = param(null, 0);
        SFLossPreventProductBean product = product(2001, 1000, 0.9);

        // L7 is now on the white list, so the check stops before the products are looked at. That
        // is why a null top list is fine here.
        storeConfig(RULES.replace("L-other", "L7"));
        assertEquals(SFMqErrorCode.INVALID_STATUS, manager.collectLossPreventProducts(param, product, null));

        // The window opens at the next whole hour and closes one hour after that. For example, at
        // 14:35 it runs from "15:00" to "16:00", so the current time is outside it.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 1);
        String start = String.format(Locale.US, "%02d:00", later.get(Calendar.HOUR_OF_DAY));
        later.add(Calendar.HOUR_OF_DAY, 1);
        String end = String.format(Locale.US, "%02d:00", later.get(Calendar.HOUR_OF_DAY));
        // The two window keys are inserted right after the first brace. The brace is escaped
        // because replaceFirst takes a regex.
        storeConfig(RULES.replaceFirst("\\{", "{\"monitoring_start_time\":\"" + start + "\",\"monitoring_end_time\":\"" + end + "\","));
        assertEquals(SFMqErrorCode.INVALID_STATUS, manager.collectLossPreventProducts(param, product, null));
        assertEquals("防盗损不在监听时间内", SFMqErrorCode.INVALID_STATUS.getExtraMessage());

        // An empty stored config is a parameter error, not an invalid status.
        FreshSaasSettingsConfig.getInstance(app).getProductLossConfig().setProductLossConfig("");
        assertEquals(SFMqErrorCode.PARAM_ERROR, manager.collectLossPreventProducts(param, product, null));

        // With no licence file the manager reports the scale as not activated.
        new File(ImageProc.getLicenseInfoFilePathInner(app)).delete();
        assertEquals(SFMqErrorCode.LICENSE_NOT_ACTIVATED, manager.collectLossPreventProducts(param, product, null));
        // None of the rejected calls above stored a task for this request id.
        assertNull(UploadDataManager.getInstance(app).getExceptionByRequestId(param.getRequestId()));
    }

    @Test
    public void markRulesCompareWithTheTopRecognitionResult() {
        // the operator chose a product the recogniser did not score, instead of a dearer one
        SFLossPreventProductBean top = product(1002, 1800, 0.92);
        // The chosen product has score 0 while the top result scores 0.92 at 1800 fen against
        // 1000, so both mark rules fire.
        assertEquals(Arrays.asList("mark_recognition_rate", "mark_recognition_price"),
                optionKeys(param(null, 0), product(1001, 1000, 0), top));
        // Score 0.4 against 0.5 and 1000 against 1400 fen stay inside both mark limits.
        SFLossPreventProductBean close = product(1002, 1400, 0.5);
        assertEquals(Collections.emptyList(), optionKeys(param(null, 0), product(1001, 1000, 0.4), close));
    }

    @Test
    public void priceChangesBeyondAmountOrRangeAreFlagged() {
        SFLossPreventParam unit = param(SFLossPreventParam.OperationType.ModifyUnitPrice, 0);
        // 1000 to 650 fen/kg is a 350-fen (35%) cut and is flagged. 1000 to 850 fen is a 150-fen
        // (15%) cut and is not.
        assertEquals(Arrays.asList("price_adjustment_range", "price_adjustment"),
                optionKeys(unit, product(1001, 650, 0.9)));
        assertEquals(Collections.emptyList(), optionKeys(param(SFLossPreventParam.OperationType.ModifyUnitPrice, 0),
                product(1001, 850, 0.9)));

        SFLossPreventProductBean total = product(1001, 1000, 0.9);
        // Only the total is cut, from 1500 to 600 fen (900 fen, 60%), while the unit price stays
        // at 1000.
        total.setTotalPriceFen(600);
        assertEquals(Arrays.asList("total_price_adjustment_range", "total_price_adjustment"),
                optionKeys(param(SFLossPreventParam.OperationType.ModifyTotalPrice, 0), total));

        // a price changed before settling, without a price operation
        assertEquals(Arrays.asList("price_adjustment", "price_adjustment_range"),
                optionKeys(param(null, 0), product(1001, 1400, 0.9)));
    }

    @Test
    public void discountsBelowTheirLimitAreFlagged() {
        // 0.7 is below the single-discount limit 0.8.
        assertEquals(Collections.singletonList("single_discount"),
                optionKeys(param(SFLossPreventParam.OperationType.SingleDiscount, 0.7), product(1001, 1000, 0.9)));
        // A ratio equal to the 0.9 global limit is not flagged, while 0.85 below it is.
        assertEquals(Collections.emptyList(),
                optionKeys(param(SFLossPreventParam.OperationType.AllDiscount, 0.9), product(1001, 1000, 0.9)));
        assertEquals(Collections.singletonList("global_discount"),
                optionKeys(param(SFLossPreventParam.OperationType.AllDiscount, 0.85), product(1001, 1000, 0.9)));
    }

    @Test
    public void reportsReachTheCloudOnceMqttManagerCreatedItsClient() throws Exception {
        DamageBean damage = new DamageBean();
        damage.setPlu("1001");
        damage.setWeight(300L);
        StocktakingBean stocktaking = new StocktakingBean();
        stocktaking.setPlu("1001");
        TransactionBean transaction = new TransactionBean();
        transaction.setRequestId("r1");
        SFLossPreventMonitorBean monitored = new SFLossPreventMonitorBean();
        monitored.setName("apple");
        monitored.setPlu(1001);
        monitored.setStatus(1);
        monitored.setUnitPriceFen(1299);
        monitored.setPriceUnitStr("kg");

        // Before MqttManager has been initialised, every report is refused with UNINIT.
        assertEquals(SFMqErrorCode.UNINIT, manager.damage(damage));
        assertEquals(SFMqErrorCode.UNINIT, manager.stocktaking(stocktaking));
        assertEquals(SFMqErrorCode.UNINIT, manager.transaction(transaction));
        assertEquals(SFMqErrorCode.UNINIT, manager.uploadMonitorProducts("S7", Collections.singletonList(monitored)));

        SFMqServiceConfig config = new SFMqServiceConfig();
        config.storeNo = "S7";
        config.licenseNo = "L7";
        config.appAuth = "YXBwOnNlY3JldA==";
        MqEvents events = new MqEvents();
        assertEquals(SFMqErrorCode.SUCCESS, MqttManager.getInstance(app).init(config, events));
        events.await("onConnectSuccess");
        // The client is released before the reports are sent, so they depend on init having run
        // once, not on a live MQTT link.
        MqttManager.getInstance(app).release();

        assertEquals(SFMqErrorCode.SUCCESS, manager.damage(damage));
        assertEquals(SFMqErrorCode.SUCCESS, manager.stocktaking(stocktaking));
        assertEquals(SFMqErrorCode.SUCCESS, manager.transaction(transaction));
        assertEquals(SFMqErrorCode.SUCCESS, manager.uploadMonitorProducts("S7", Collections.singletonList(monitored)));
        // The cloud records each report body by path, and the assertions read the first one for
        // each path.
        assertEquals(300, servers.cloud.received("edge/damage").get(0).getAsJsonObject().get("weight").getAsInt());
        assertEquals("1001", servers.cloud.received("edge/stocktaking").get(0).getAsJsonObject().get("plu").getAsString());
        assertEquals("r1", servers.cloud.received("edge/transaction").get(0).getAsJsonObject().get("requestId").getAsString());
        String monitor = servers.cloud.storeOptions("S7", "prevent_loss").get("monitor_products").getAsString();
        // The monitored price goes out as the string "1299", and the unit goes out with the same
        // prefix as in exception tasks.
        assertTrue(monitor, monitor.contains("\"price\":\"1299\"") && monitor.contains("\"priceUnit\":\"元/kg\""));
        // A null report is a parameter error even after init.
        assertEquals(SFMqErrorCode.PARAM_ERROR, manager.damage(null));
    }
}
