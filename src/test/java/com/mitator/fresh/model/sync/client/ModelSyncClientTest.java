/*
 * Runs ModelSyncClient against the TestCloud server. Three features are created under two codes,
 * and the test then expects per-code counts from getAllFeatureInfo, one code's features in
 * creation order from getFeaturesByCode, a total of 3 from checkUseFeature, and a Bearer token. A
 * second test checks that ExceptionCode.fromCode still maps an unknown code to UNKNOWN_ERROR after
 * a null lookup.
 */
package com.mitator.fresh.model.sync.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitator.fresh.model.sync.client.config.ClientConfig;
import com.mitator.fresh.model.sync.client.exception.ExceptionCode;
import com.mitator.fresh.model.sync.client.model.FreshFeatureCreateReq;
import com.mitator.fresh.model.sync.client.model.FreshFeatureInfoReq;
import com.mitator.fresh.model.sync.client.model.FreshFeatureInfoResp;
import com.mitator.fresh.model.sync.client.model.FreshFeatureResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import vendorcloud.TestCloud;

@RunWith(RobolectricTestRunner.class)
public class ModelSyncClientTest {

    /**
     * Sets the product, store, device and licence fields that every request shares. It is generic
     * so that a FreshFeatureCreateReq passed in comes back as its own type.
     */
    private static <T extends FreshFeatureInfoReq> T fill(T req) {
        req.setProductNo("31000");
        req.setProductVersion("1.0");
        req.setVersion("m1");
        req.setStoreNo("S-F");
        req.setStoreName("Store F");
        req.setDeviceNo("D-F");
        req.setLicenseNo("L-F");
        return req;
    }

    /**
     * The name is derived from the code, so only the code and the Base64 text vary between calls.
     */
    private static void create(ModelSyncClient client, String code, String feature) {
        FreshFeatureCreateReq req = fill(new FreshFeatureCreateReq());
        req.setCode(code);
        req.setName("name " + code);
        req.setFeatureBase64(feature);
        client.createFeature(req);
    }

    @Test
    public void featuresCreatedAreCountedAndFetchedByCode() {
        ClientConfig config = new ClientConfig();
        config.setServerUrl(TestCloud.url());
        config.setConnectTimeOutInSeconds(5);
        config.setAppAuth("app-key");
        ModelSyncClient client = ModelSyncClient.getInstance(config);

        create(client, "apple", "AAEC");
        create(client, "apple", "AwQF");
        create(client, "pear", "BgcI");

        List<FreshFeatureInfoResp> info = client.getAllFeatureInfo(fill(new FreshFeatureInfoReq()));
        // Two distinct codes give two entries; apple is listed first and counts both of its
        // features.
        assertEquals(2, info.size());
        assertEquals("apple", info.get(0).getCode());
        assertEquals(2, info.get(0).getCount());

        List<FreshFeatureResp> apples = client.getFeaturesByCode(fill(new FreshFeatureInfoReq()), "apple");
        assertEquals(2, apples.size());
        // The second apple entry is AwQF, the later of the two created, so features come back in
        // creation order.
        assertEquals("AwQF", apples.get(1).getFeatureBase64());
        assertTrue(apples.get(0).getId() > 0);

        RequestBody store = RequestBody.create(MediaType.parse("application/json"), "{\"storeNo\":\"S-F\"}");
        // The raw JSON body carries only the store number, and the expected 3 is every feature
        // created above.
        assertEquals(Integer.valueOf(3), client.checkUseFeature(store));
        assertTrue(client.getToken().startsWith("Bearer "));
    }

    @Test
    public void unknownCodeAfterAMissingOneStaysUnknown() {
        // The result is ignored. The call only has to run before the next lookup, which must still
        // give UNKNOWN_ERROR.
        ExceptionCode.fromCode(null);
        assertEquals(ExceptionCode.UNKNOWN_ERROR, ExceptionCode.fromCode("Z9999"));
    }
}
