/*
 * Runs FreshSaasClient calls against the VendorCloudServer obtained once through TestCloud,
 * covering tokens, licences, MQTT credentials, products, loss-prevention options, edge reports,
 * and app and model updates and downloads. Tests seed server state with the server's put and add
 * methods, then check either the client's return values or the request bodies the server recorded,
 * read through last. Failures are expected as BusinessException, and assertFails checks that its
 * text contains an error code, a server message or an HTTP reason with its status.
 */
package com.mitator.saas.fresh.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitator.saas.fresh.config.FreshSaasClientConfig;
import com.mitator.saas.fresh.domain.ProductVersion;
import com.mitator.saas.fresh.domain.commodity.CommodityReq;
import com.mitator.saas.fresh.domain.commodity.CommodityResp;
import com.mitator.saas.fresh.domain.edge.DamageBean;
import com.mitator.saas.fresh.domain.edge.StocktakingBean;
import com.mitator.saas.fresh.domain.edge.TransactionBean;
import com.mitator.saas.fresh.domain.modelupdate.LatestVersionDTO;
import com.mitator.saas.fresh.domain.modelupdate.ModelVersionVO;
import com.mitator.saas.fresh.domain.modelupdate.ModelUpgradeRecordVO;
import com.mitator.saas.fresh.exception.BusinessException;
import com.mitator.saas.fresh.exception.ExceptionCode;
import com.mitator.saas.fresh.response.ProductLossConfig;
import com.mitator.saas.fresh.vm.AndroidDeviceVM;
import com.mitator.saas.fresh.vm.AppUpdateVM;
import com.mitator.saas.fresh.vm.AppUpdatedRecordVM;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vendorcloud.TestCloud;
import vendorcloud.VendorCloudServer;

@RunWith(RobolectricTestRunner.class)
public class FreshSaasClientTest {
    private static VendorCloudServer cloud;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startCloud() {
        cloud = TestCloud.server();
    }

    /**
     * Builds a new client on each call, with the given value as the app auth and a 5-second
     * connect timeout.
     */
    private static FreshSaasClient client(String appAuth) {
        FreshSaasClientConfig config = new FreshSaasClientConfig();
        config.setServerUrl(TestCloud.url());
        config.setConnectTimeOutInSeconds(5);
        config.setAppAuth(appAuth);
        return new FreshSaasClient(config);
    }

    private static AndroidDeviceVM device(String licenseNo) {
        AndroidDeviceVM vm = new AndroidDeviceVM();
        vm.setLicenseNo(licenseNo);
        vm.setDeviceNo("D-7");
        return vm;
    }

    /**
     * Fails when the call returns normally. Exceptions other than BusinessException are not caught
     * and fail the test on their own.
     */
    private static void assertFails(String expected, Runnable call) {
        try {
            call.run();
            fail("no BusinessException");
        } catch (BusinessException e) {
            assertTrue(e.toString(), e.toString().contains(expected));
        }
    }

    @Test
    public void tokenUsesClientCredentials() {
        FreshSaasClient.Token token = client("Basic app-key").getToken("app-key");
        assertNotNull(token.getAccess_token());
        // A token that was just issued must not be expired yet.
        assertTrue(!token.isExpired());
        // An empty credential is refused with the reason and status, Unauthorized(401).
        assertFails("Unauthorized(401)", () -> client("Basic ").getToken(""));
    }

    @Test
    public void licenceCalls() {
        FreshSaasClient client = client("Basic app-key");
        assertFails(ExceptionCode.LICENSE_ERROR.getCode(), () -> client.activate(device("L-5")));
        // Passing true with this licence gets the server's refusal message instead of a bare error
        // code.
        assertFails("no licence can be issued", () -> client.activate(device("TRIL-1"), true));
        // Before deactivation L-5 reports an app-key error, and after deactivation it reports
        // LICENSE_DEACTIVATION, so deactivate changes what the check returns.
        assertEquals(ExceptionCode.LICENSE_ITEM_APP_KEY_ERROR, client.checkLicenseError(device("L-5")));
        assertEquals(FreshSaasClient.CODE_SUCCESS, client.deactivate(device("L-5")));
        assertEquals(ExceptionCode.LICENSE_DEACTIVATION, client.checkLicenseError(device("L-5")));
        // An empty licence number fails with LICENSE_ERROR.
        assertFails(ExceptionCode.LICENSE_ERROR.getCode(), () -> client.deactivate(device("")));

        // Seeds licence L-6 with a store, so the lookup can return its store name.
        cloud.putLicence("L-6", "S-6", "Store Six", "D-6");
        assertEquals("Store Six", client.getLicenseNo("L-6").getStoreName());
        assertFails("unknown licence", () -> client.getLicenseNo("L-none"));
    }

    @Test
    public void mqttCredentialsComeFromTheCloud() {
        FreshSaasClient client = client("Basic app-key");
        String token = client.getMqttTokenByLicenseNo("L-M");
        // The client must return the same token the server derives for this licence.
        assertEquals(cloud.mqttToken("L-M"), token);
        assertNotNull(client.getMQTTPassword("L-M"));
    }

    @Test
    public void productsUploadedAreFetchedAndTheirSellingStateSet() throws Exception {
        FreshSaasClient client = client("Basic app-key");
        CommodityReq apple = new CommodityReq();
        apple.setStoreNo("S-P");
        apple.setPlu("1001");
        apple.setName("Apple");
        apple.setPrice(598L);
        client.uploadProduct(Collections.singletonList(apple));
        List<CommodityResp> all = client.fetchProduct("S-P", 0);
        assertEquals(1, all.size());
        assertEquals("Apple", all.get(0).getName());
        // A newly uploaded product is selling by default (1).
        assertEquals(Integer.valueOf(1), all.get(0).getSelling());

        long since = all.get(0).getUpdatedTime();
        // Passing the product's own update time returns nothing, so only later changes are
        // fetched.
        assertEquals(0, client.fetchProduct("S-P", since).size());
        // The 5 ms sleep gives the selling change an update time later than since.
        Thread.sleep(5);
        client.setProductSelling("S-P", "1001", 0L, false);
        List<CommodityResp> changed = client.fetchProduct("S-P", since);
        assertEquals(Integer.valueOf(0), changed.get(0).getSelling());
        // An unknown PLU makes the server's "unknown product" message surface in the exception.
        assertFails("unknown product", () -> client.setProductSelling("S-P", "9999", 0L, true));
    }

    @Test
    public void lossPreventionOptionsAreReadAndMonitorProductsUploaded() {
        FreshSaasClient client = client("Basic app-key");
        // Before any options are stored for the store, the config is null.
        assertNull(client.getProductConfig("S-L", "prevent_loss"));

        Map<String, Object> options = new HashMap<>();
        options.put("monitoring_start_time", "08:00");
        options.put("key_products", "[{\"plu\":\"1001\"}]");
        options.put("exception_peel", "true");
        options.put("peel_weight", 50.5);
        cloud.putStoreOptions("S-L", "prevent_loss", options);
        ProductLossConfig config = client.getProductConfig("S-L", "prevent_loss");
        assertEquals("08:00", config.getMonitoring_start_time());
        // key_products is sent as a JSON string and read back as a JSON value whose text is
        // unchanged.
        assertEquals("[{\"plu\":\"1001\"}]", config.getKey_products().toString());
        assertEquals(50.5, config.getPeel_weight(), 0);

        Map<String, String> product = new HashMap<>();
        product.put("plu", "1001");
        client.uploadProductsConfig(Collections.singletonList(product), "S-L");
        JsonObject kept = cloud.storeOptions("S-L", "prevent_loss");
        // Uploading monitor products keeps the options stored earlier, such as exception_peel.
        assertEquals("true", kept.get("exception_peel").getAsString());
        // monitor_products is stored as a JSON string holding the uploaded product list.
        assertEquals("1001", JsonParser.parseString(kept.get("monitor_products").getAsString())
                .getAsJsonArray().get(0).getAsJsonObject().get("plu").getAsString());
    }

    @Test
    public void edgeReportsReachTheServer() {
        FreshSaasClient client = client("Basic app-key");
        TransactionBean sale = new TransactionBean();
        sale.setRequestId("R-1");
        client.transaction(sale);
        StocktakingBean count = new StocktakingBean();
        count.setWeight(1200L);
        client.stocktaking(count);
        DamageBean damage = new DamageBean();
        damage.setPlu("1002");
        client.damage(damage);
        // Each report's body is read from what the server received on its path.
        assertEquals("R-1", last("edge/transaction").get("requestId").getAsString());
        assertEquals(1200, last("edge/stocktaking").get("weight").getAsInt());
        assertEquals("1002", last("edge/damage").get("plu").getAsString());
    }

    /**
     * Takes the most recent body the server received on the path and casts it to JsonObject. It
     * throws if nothing was received.
     */
    private static JsonObject last(String path) {
        List<?> bodies = cloud.received(path);
        return (JsonObject) bodies.get(bodies.size() - 1);
    }

    @Test
    public void appUpdateIsFoundRecordedAndDownloaded() throws Exception {
        FreshSaasClient client = client("Basic app-key");
        byte[] program = "new program".getBytes();
        // Adds release 1.2.0 for product 31000 with the given bytes and returns its program id.
        long id = cloud.addRelease("31000", 1, 2, 0, program);
        AppUpdateVM current = new AppUpdateVM();
        current.setMajorVersion(1);
        current.setMinorVersion(1);
        current.setBuildNumber(9);
        current.setProductNo("31000");
        // Current version 1.1.9 is older than 1.2.0, so that release is returned.
        ProductVersion latest = client.getLatestVersion(current);
        assertEquals(Long.valueOf(id), latest.getProgramId());
        current.setMinorVersion(2);
        // At 1.2.9 no newer release exists, so the result is null.
        assertNull(client.getLatestVersion(current));

        File saved = tmp.newFile();
        client.downloadProgram(id, saved.getPath());
        assertArrayEquals(program, Files.readAllBytes(saved.toPath()));
        File other = tmp.newFile();
        // putFile returns the URL that downloadServerFile then fetches; the file has 2 bytes.
        client.downloadServerFile(cloud.putFile("logo.png", new byte[]{1, 2}), other.getPath());
        assertEquals(2, other.length());
        // An id with no release makes the server's "unknown program" message surface.
        assertFails("unknown program", () -> client.downloadProgram(id + 1000, saved.getPath()));

        AppUpdatedRecordVM record = new AppUpdatedRecordVM();
        record.setOldVersion(new AppUpdateVM());
        client.createUpdateHistory(record, "D-9");
        // createUpdateHistory stores the device number inside the oldVersion object of the
        // recorded body.
        assertEquals("D-9", last("app/version/history").getAsJsonObject("oldVersion").get("deviceNo").getAsString());
    }

    @Test
    public void downloadsAnsweredWithAnErrorStatusFail() throws Exception {
        FreshSaasClient client = client("Basic app-key");
        File saved = tmp.newFile();
        // A missing server file gives the HTTP reason and status, not an empty download.
        assertFails("Not Found(404)", () -> client.downloadServerFile(TestCloud.url() + "files/none", saved.getPath()));
        long id = cloud.addRelease("31009", 1, 0, 0, new byte[]{1});
        cloud.putFile("program/" + id, null); // the release stays listed, its file is gone
        // The release is still found, but its file download fails with 404.
        assertFails("Not Found(404)", () -> client.downloadProgram(id, saved.getPath()));
    }

    @Test
    public void modelUpdateIsFoundAndRecorded() {
        FreshSaasClient client = client("Basic app-key");
        // The model added here is newer than the version the device reports below.
        cloud.addModel("test-board", "20240801", new byte[]{7});
        ModelVersionVO current = new ModelVersionVO();
        current.setDeviceNo("D-9");
        current.setPlatform("test-board");
        current.setVersion("20240101");
        LatestVersionDTO latest = client.getLatestModelVersion(current);
        assertEquals("20240801", latest.getVersion());
        // The download URL points at the same test server.
        assertTrue(latest.getDownloadUrl().startsWith(TestCloud.url()));

        ModelUpgradeRecordVO record = new ModelUpgradeRecordVO();
        record.setNewVersion("20240801");
        client.createUpdateModelHistory(record);
        assertEquals("20240801", last("model/version/history").get("newVersion").getAsString());
    }

    @Test
    public void httpErrorsBecomeThirdPartyErrors() {
        FreshSaasClientConfig config = new FreshSaasClientConfig();
        // Every path under this prefix is unknown to the server, so any call gets a 404 that
        // becomes a BusinessException.
        config.setServerUrl(TestCloud.url() + "nowhere/");
        config.setConnectTimeOutInSeconds(5);
        config.setAppAuth("Basic app-key");
        assertFails("Not Found(404)", () -> new FreshSaasClient(config).getMqttTokenByLicenseNo("L-1"));
    }
}
