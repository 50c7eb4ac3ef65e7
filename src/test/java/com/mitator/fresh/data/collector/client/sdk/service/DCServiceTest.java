/*
 * Tests the Retrofit DCService interface against an in-process VendorCloudServer from TestCloud,
 * checking that each collector call reaches the server and that the replies parse. Each request is
 * filled by base with the same store, device and licence numbers, and the server builds object
 * names and options from them. CallExecutor.execute runs a Call synchronously and returns its
 * body. When the server cannot be reached, it throws BusinessException. Two further tests check
 * how FreshTaskVM ranks the ground truth among the candidates, and the error path when nothing
 * answers.
 */
package com.mitator.fresh.data.collector.client.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mitator.fresh.data.collector.client.sdk.vo.AssumeRoleResponseVM;
import com.mitator.fresh.data.collector.client.sdk.vo.ExceptionTaskVO;
import com.mitator.fresh.data.collector.client.sdk.vo.FileUploadVM;
import com.mitator.fresh.data.collector.client.sdk.vo.FreshDataSyncOptionVM;
import com.mitator.fresh.data.collector.client.sdk.vo.FreshImageSyncVM;
import com.mitator.fresh.data.collector.client.sdk.vo.FreshSyncBaseEntity;
import com.mitator.fresh.data.collector.client.sdk.vo.FreshTaskSyncVM;
import com.mitator.fresh.data.collector.client.sdk.vo.FreshTaskVM;
import com.mitator.fresh.data.collector.client.util.CallExecutor;
import com.mitator.fresh.model.sync.client.exception.BusinessException;
import com.mitator.saas.fresh.domain.enumeration.FreshTaskFeedbackType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import vendorcloud.TestCloud;
import vendorcloud.VendorCloudServer;

@RunWith(RobolectricTestRunner.class)
public class DCServiceTest {

    /**
     * Sets the three identifiers that every sync request shares, then returns the same entity
     * typed as its subclass so it can wrap a constructor inline.
     */
    private static <T extends FreshSyncBaseEntity> T base(T entity) {
        entity.setStoreNo("S-DC");
        entity.setDeviceNo("D-DC");
        entity.setLicenseNo("L-DC");
        return entity;
    }

    @Test
    public void collectorCallsReachTheServer() {
        VendorCloudServer cloud = TestCloud.server();
        // The Gson converter parses the JSON replies into the VO types.
        DCService service = new Retrofit.Builder().baseUrl(TestCloud.url() + "ignored/path/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(DCService.class);

        AssumeRoleResponseVM sts = CallExecutor.execute(service.getSyncSTS(base(new FreshSyncBaseEntity()), "upload", "M-1"));
        // The STS credentials from the test server have an access key id prefixed "STS." and an
        // expiration in epoch milliseconds that lies in the future.
        assertTrue(sts.getAccessKeyId().startsWith("STS."));
        assertTrue(sts.getExpiration() > System.currentTimeMillis());

        FreshImageSyncVM image = base(new FreshImageSyncVM());
        image.setRequestId("R-9");
        image.setOriginalFilename("R-9.jpg");
        // Image object names take the form images/store/request/filename. File names take the form
        // files/device/filename.
        assertEquals("images/S-DC/R-9/R-9.jpg", CallExecutor.execute(service.getSyncImagesObjname(image, "M-1")));
        FileUploadVM file = base(new FileUploadVM());
        file.setOriginalFilename("app.log");
        assertEquals("files/D-DC/app.log", CallExecutor.execute(service.getSyncFilesObjname(file, "M-1")));

        FreshTaskVM task = new FreshTaskVM();
        FreshTaskVM.EvalProduct second = new FreshTaskVM.EvalProduct();
        second.setPlu("1002");
        FreshTaskVM.EvalProduct first = new FreshTaskVM.EvalProduct();
        first.setPlu("1001");
        FreshTaskVM.EvalResult eval = new FreshTaskVM.EvalResult();
        // The candidates are 1001 then 1002 and the ground truth is 1002, so its zero-based
        // position 1 is sent as topK.
        eval.setCandidates(Arrays.asList(first, second));
        task.setEvalResult(eval);
        FreshTaskVM.GroundTruth truth = new FreshTaskVM.GroundTruth();
        truth.setPlu("1002");
        task.setGroundTruth(truth);
        task.setFeedbackType(FreshTaskFeedbackType.SEARCH);
        FreshTaskSyncVM tasks = base(new FreshTaskSyncVM());
        tasks.setTasks(Collections.singletonList(task));
        CallExecutor.execute(service.syncTasks(tasks, "M-1"));
        // Reads the first task in the tasks array of the last body the server received on this
        // path.
        JsonObject sent = last(cloud, "scale-dc/v5/tasks").getAsJsonArray("tasks").get(0).getAsJsonObject();
        assertEquals(1, sent.get("topK").getAsInt());
        assertEquals("SEARCH", sent.get("feedbackType").getAsString());

        ExceptionTaskVO exception = base(new ExceptionTaskVO());
        exception.setPlu("1003");
        CallExecutor.execute(service.syncExceptionalTasks(exception, "M-1"));
        assertEquals("1003", last(cloud, "scale-dc/exceptional/v1/tasks").get("plu").getAsString());

        FreshDataSyncOptionVM options = CallExecutor.execute(service.getSyncOptions(base(new FreshSyncBaseEntity()), "M-1"));
        assertTrue(options.getSyncImage());
        // Turning syncImage off in the store's data_sync options shows up on the next call, while
        // syncTask stays on.
        cloud.putStoreOptions("S-DC", "data_sync", Collections.singletonMap("syncImage", false));
        options = CallExecutor.execute(service.getSyncOptions(base(new FreshSyncBaseEntity()), "M-1"));
        assertFalse(options.getSyncImage());
        assertTrue(options.getSyncTask());
    }

    @Test
    public void groundTruthSixthAmongCandidatesIsOutsideTheTopFive() {
        FreshTaskVM.EvalResult eval = new FreshTaskVM.EvalResult();
        eval.setCandidates(new ArrayList<>());
        // Six candidates, 1000 to 1005. The ground truth 1005 sits at index 5, so topK is 5. top5
        // is 0 because index 5 lies past the first five (indexes 0 to 4).
        for (int i = 0; i < 6; i++) {
            FreshTaskVM.EvalProduct candidate = new FreshTaskVM.EvalProduct();
            candidate.setPlu("100" + i);
            eval.getCandidates().add(candidate);
        }
        FreshTaskVM task = new FreshTaskVM();
        task.setEvalResult(eval);
        FreshTaskVM.GroundTruth truth = new FreshTaskVM.GroundTruth();
        truth.setPlu("1005");
        task.setGroundTruth(truth);
        assertEquals(Integer.valueOf(5), task.getTopK());
        assertEquals(Integer.valueOf(0), task.getTop5());
    }

    @Test(expected = BusinessException.class)
    public void unreachableServerThrowsBusinessException() {
        // Port 1 on the local machine, so the connection fails and the request never succeeds.
        DCService service = new Retrofit.Builder().baseUrl("http://127.0.0.1:1/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(DCService.class);
        CallExecutor.execute(service.getSyncOptions(new FreshSyncBaseEntity(), "M-1"));
    }

    private static JsonObject last(VendorCloudServer cloud, String path) {
        // If nothing was received on the path, the last index is -1 and get throws.
        List<JsonElement> bodies = cloud.received(path);
        return bodies.get(bodies.size() - 1).getAsJsonObject();
    }
}
