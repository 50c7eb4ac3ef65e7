/*
 * Tests MqttManager against the real broker and cloud from ScaleSdkEnv.Servers: token fetch and
 * connect, refusal of bad configs, waiting for a network, reconnecting, product sync,
 * loss-prevention config, and routing of remote commands. Each test builds a fresh process and
 * registers one MqEvents with every listener setter. It then drives the server side by publishing
 * on broker topics and checks the resulting callbacks through await. Topics are keyed by licence
 * number for most commands and by store number for resetPassword, unBind and the commodity
 * channel. tearDown releases the manager after each test, so no connection carries over into the
 * next one.
 */
package com.mitator.scale.sync.product.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mitator.saas.fresh.domain.commodity.CommodityReq;
import com.mitator.saas.fresh.sdk.FreshSaasSettingsConfig;
import com.mitator.scale.sync.product.SFMqErrorCode;
import com.mitator.scale.sync.product.SFMqServiceConfig;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MqttManagerTest {
    @ClassRule
    public static final ScaleSdkEnv.Servers servers = new ScaleSdkEnv.Servers();

    private Application app;
    private MqttManager manager;
    private final MqEvents events = new MqEvents();

    @Before
    public void setUp() throws Exception {
        app = ScaleSdkEnv.newProcess();
        manager = MqttManager.getInstance(app);
        events.listenTo(manager);
    }

    @After
    public void tearDown() {
        manager.release();
    }

    private static SFMqServiceConfig config(String storeNo, String licenseNo) {
        SFMqServiceConfig config = new SFMqServiceConfig();
        config.storeNo = storeNo;
        config.licenseNo = licenseNo;
        config.appAuth = "YXBwOnNlY3JldA==";
        return config;
    }

    @Test
    public void initConnectsWithTheCloudTokenAndSubscribesUntilReleased() throws Exception {
        // init only starts the work, so the connection is confirmed by the callback.
        assertEquals(SFMqErrorCode.SUCCESS, manager.init(config("S1", "L1"), events));
        events.await("onConnectSuccess");
        // The static token the SDK connected with is the one the cloud issued for licence L1.
        assertEquals(servers.cloud.mqttToken("L1"), MQTTApi.mqttToken);

        // Both commands are published before either is awaited, so both subscriptions must already
        // be active.
        servers.broker.publish("AI/SCALE/L1/uploadlog", "");
        servers.broker.publish("AI/SCALE/S1/resetPassword", "654321");
        events.await("onRequestUpload");
        events.await("onResetPassword:654321");

        manager.release();
        // The client is already released, so the upgrade command must not reach the listener. The
        // count check below confirms it never arrived.
        servers.broker.publish("AI/SCALE/L1/upgradeversion", "2.0");
        Thread.sleep(500);
        events.await("onRequestUpload");
        assertEquals(0, events.count("onUpdateVersion:2.0"));
    }

    @Test
    public void initRefusesAnIncompleteConfig() {
        // An empty licence number is refused.
        SFMqServiceConfig config = config("S0", "");
        assertEquals(SFMqErrorCode.PARAM_ERROR, manager.init(config, events));
        config.licenseNo = "L0";
        // A null productSyncConfig is also refused. This also shows it is non-null by default,
        // since other tests set its fields directly.
        config.productSyncConfig = null;
        assertEquals(SFMqErrorCode.PARAM_ERROR, manager.init(config, events));
        // No token was requested for L0, so both refusals happen before any cloud call.
        assertNull(servers.cloud.mqttToken("L0"));
    }

    @Test
    public void connectWaitsForTheNetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network while init runs.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(SFMqErrorCode.SUCCESS, manager.init(config("S6", "L6"), events));
        // Advances the main looper three seconds of fake time, then lets real threads run briefly,
        // and still no connect may happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, events.count("onConnectSuccess"));

        // Restoring the network and advancing time again lets the pending connect go ahead.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        events.await("onConnectSuccess");
    }

    @Test
    public void reconnectsAndSubscribesAgainAfterTheLinkIsLost() throws Exception {
        manager.init(config("S2", "L2"), events);
        events.await("onConnectSuccess");

        // The broker stays down for three seconds before it restarts on the same port and config.
        servers.broker.stop();
        Thread.sleep(3000);
        servers.broker.start();
        // The second connect is counted from the start of the test.
        events.await("onConnectSuccess", 2);
        // A command received after the reconnect shows the subscriptions were made again.
        servers.broker.publish("AI/SCALE/L2/syncFeatures", "all");
        events.await("onUpdateFeatures:all");
    }

    @Test
    public void storeProductsArePulledOnFirstConnectAndOnAnotherScalesChange() throws Exception {
        SFMqServiceConfig config = config("S3", "L3");
        // Turning on product sync makes the first connect pull the store's products, which is an
        // empty list for S3.
        config.productSyncConfig.open = true;
        manager.init(config, events);
        events.await("onProductReceived:[]");

        CommodityReq apple = new CommodityReq();
        apple.setStoreNo("S3");
        apple.setPlu("1001");
        apple.setName("apple");
        apple.setPrice(1299L);
        apple.setPriceUnit("kg");
        assertEquals(SFMqErrorCode.SUCCESS, manager.uploadProduct(Collections.singletonList(apple)));
        events.await("onProductUploadSuccess");

        // The payload names the scale that changed the products. The change announced by this
        // scale itself (L3) is expected to cause no pull, while the one from L9 does.
        servers.broker.publish("stores/S3/commodity", "L3");
        servers.broker.publish("stores/S3/commodity", "L9");
        events.await("onProductReceived:[1001=apple]");
        // Exactly two receives, in this order, so the L3 message caused no extra pull.
        assertEquals(Arrays.asList("onProductReceived:[]", "onProductReceived:[1001=apple]"),
                events.calls.stream().filter(c -> c.startsWith("onProductReceived")).toList());
    }

    @Test
    public void lossPreventionConfigIsFetchedOnConnectAndOnCommand() throws Exception {
        Map<String, Object> options = new HashMap<>();
        options.put("exception_peel", "true");
        options.put("peel_weight", 50);
        // The cloud serves these options for store S4 under the prevent_loss group.
        servers.cloud.putStoreOptions("S4", "prevent_loss", options);
        SFMqServiceConfig config = config("S4", "L4");
        config.productLossPreventConfig.open = true;
        manager.init(config, events);
        events.await("onConfigUpdated");
        // Compared as a double with zero tolerance.
        assertEquals(50, events.config.getPeel_weight(), 0);

        options.put("peel_weight", 80);
        servers.cloud.putStoreOptions("S4", "prevent_loss", options);
        // The payload names an options group. After the prevent_loss command, the latest config
        // carries the new value 80.
        servers.broker.publish("AI/SCALE/L4/productConfig", "scale_options");
        servers.broker.publish("AI/SCALE/L4/productConfig", "prevent_loss");
        events.await("onConfigUpdated", 2);
        assertEquals(80, events.config.getPeel_weight(), 0);
        String stored = FreshSaasSettingsConfig.getInstance(app).getProductLossConfig().getProductLossConfig();
        // The saved config holds the number as a double, 80.0.
        assertTrue(stored, stored.contains("\"peel_weight\":80.0"));
    }

    @Test
    public void remoteCommandsReachTheirListeners() throws Exception {
        manager.init(config("S5", "L5"), events);
        events.await("onConnectSuccess");
        // Each row pairs a topic with the listener call it should reach. The store-number topic
        // unBind goes to the licence listener.
        String[][] commands = {
                {"AI/SCALE/L5/upgradeversion", "onUpdateVersion"},
                {"AI/SCALE/L5/syncFeatures", "onUpdateFeatures"},
                {"AI/SCALE/L5/synLabel", "onUpdateLabels"},
                {"AI/SCALE/L5/synProperties", "onUpdateProperties"},
                {"AI/SCALE/L5/updateProperties", "onDownLoadProperties"},
                {"AI/SCALE/L5/synFeatureProducts", "onSynFeatureProducts"},
                {"AI/SCALE/L5/uploadFeatureProducts", "onUploadFeatureProducts"},
                {"AI/SCALE/L5/updateFeatureProducts", "onUpdateFeatureProducts"},
                {"AI/SCALE/S5/unBind", "onUpdateLicense"},
        };
        for (String[] command : commands) {
            // Every command is published first with a payload that names its listener, then
            // awaited, so both routing and payload are checked whatever the arrival order.
            servers.broker.publish(command[0], "p-" + command[1]);
        }
        for (String[] command : commands) {
            events.await(command[1] + ":p-" + command[1]);
        }
    }
}
