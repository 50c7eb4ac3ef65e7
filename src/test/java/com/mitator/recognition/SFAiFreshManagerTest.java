/*
 * Drives SFAiFreshManagerImpl, the facade that SFAiFreshManager.getInstance returns, through
 * licence checks, init, crop points, recognition, feedback learning, basic-model label matching,
 * release and error-message lookup, and also runs ModelUpgradeService and ExpiredDataClearService
 * directly. Every test gets a new manager, because setUp clears the singleton by reflection, sets
 * the app auth and empties the feature database, and tearDown releases the manager. Tests that
 * need a running engine call load, which succeeds where init is refused for lack of a licence.
 * Striped bitmaps serve as tray images, and drain waits for background worker tasks before results
 * are checked.
 */
package com.mitator.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.lanvavia.sas.utils.UpdateModelReceiver;
import com.mitator.recognition.bean.CropPoints;
import com.mitator.recognition.bean.SFActiveInfo;
import com.mitator.recognition.bean.SFPointF;
import com.mitator.recognition.bean.SFProductInfo;
import com.mitator.recognition.bean.SFRecognizedResult;
import com.mitator.recognition.config.SFConstant;
import com.mitator.recognition.db.FeatureDatabase;
import com.mitator.recognition.db.bean.ProductFeature;
import com.mitator.recognition.online.upload.UploadDataManager;
import com.mitator.recognition.online.upload.util.UploadUtils;
import com.mitator.recognition.service.ExpiredDataClearService;
import com.mitator.recognition.service.ModelUpgradeService;
import com.mitator.recognition.util.ImageFileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import vendorcloud.TestCloud;

@RunWith(RobolectricTestRunner.class)
public class SFAiFreshManagerTest {
    /**
     * The Robolectric application, used as the context and for shadow checks of started services,
     * broadcasts and bindings.
     */
    private Application app;
    /**
     * Replaced in every setUp, so state from one test's engine never reaches the next.
     */
    private SFAiFreshManagerImpl manager;

    @BeforeClass
    public static void startCloud() {
        TestCloud.server();
    }

    @Before
    public void setUp() throws Exception {
        // Without clearing the static instance, getInstance would hand back the manager an earlier
        // test had already released.
        Field instance = SFAiFreshManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        manager = (SFAiFreshManagerImpl) SFAiFreshManager.getInstance(app);
        manager.setAppAuth("app-auth");
        // Features saved by earlier tests would otherwise be matched by recognize and break the
        // expectation of an empty first result.
        FeatureDatabase.getInstance(app).clearAll();
    }

    @After
    public void tearDown() {
        // @After also runs when a test fails, so the engine and the bound services are always
        // released before the next setUp.
        manager.release();
    }

    /** Stripes of two colours fill a 640x480 tray image. */
    static Bitmap stripes(int c1, int c2) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[640 * 480];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i lies in column i % 640, and dividing the column by 40 gives 16 vertical
            // stripes 40 px wide. For example, column 85 is in stripe 2, which is even and so
            // takes c1.
            pixels[i] = (i % 640) / 40 % 2 == 0 ? c1 : c2;
        }
        // A stride of 640 means each 640-pixel run of the array fills one row.
        bitmap.setPixels(pixels, 0, 640, 0, 0, 640, 480);
        return bitmap;
    }

    /**
     * The corners cover the whole 640x480 bitmap, so the crop keeps the full stripes image. The
     * manager's answer is returned so callers can assert on it.
     */
    private SFErrorCode trayCorners() {
        CropPoints points = new CropPoints();
        points.leftTopPoint = new SFPointF(0, 0);
        points.rightTopPoint = new SFPointF(640, 0);
        points.leftBottomPoint = new SFPointF(0, 480);
        points.rightBottomPoint = new SFPointF(640, 480);
        return manager.setCropPoints(points);
    }

    /**
     * Both thresholds are 0.05. The feedback test relies on a slightly altered apple bitmap still
     * matching the learned product.
     */
    private SFAiFreshParam appParam() {
        SFAiFreshParam param = new SFAiFreshParam();
        param.compareThreshold = 0.05f;
        param.baseThreshold = 0.05f;
        return param;
    }

    private void drain() throws Exception {
        // Submits an empty task to the manager's worker and blocks for up to 10 s until it runs;
        // past the limit get throws TimeoutException. If the worker runs tasks in order, earlier
        // background work has finished when this returns.
        manager.worker.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private SFProductInfo product(String code, String name) {
        SFProductInfo product = new SFProductInfo();
        product.setCode(code);
        product.setName(name);
        return product;
    }

    /**
     * Keeps the codes in the order the result ranks them.
     */
    private List<String> codes(SFRecognizedResult result) {
        List<String> codes = new ArrayList<>();
        result.getMatchResults().forEach(m -> codes.add(m.code));
        return codes;
    }

    @Test
    public void licenceCheckAndActivationAreRefusedWithTheServersMessage() {
        // No licence has been activated in this fresh setup, so the check must fail.
        SFErrorCode check = manager.checkLicense();
        assertFalse(check.isOk());
        assertEquals(SFErrorCode.LICENSE_NOT_ACTIVATED, check);
        SFActiveInfo info = new SFActiveInfo();
        info.storeNo = "";
        info.licenseNo = "L-ACT";
        SFErrorCode active = manager.activeDevice(info);
        assertEquals(SFErrorCode.LICENSE_ACTIVATION_FAIL, active);
        // The server's message must be wrapped in exactly one pair of parentheses: it starts with
        // "(" but not with "((".
        assertTrue(active.getMessage(), active.getMessage().startsWith("(") && !active.getMessage().startsWith("(("));
        assertTrue(active.getMessage(), active.getMessage().contains("no licence can be issued"));
        info.licenseNo = "";
        // An empty store number was accepted above, but an empty licence number is refused as a
        // parameter error.
        assertEquals(SFErrorCode.PARAM_ERROR, manager.activeDevice(info));
    }

    @Test
    public void initIsRefusedWithoutLicence() {
        SFErrorCode result = manager.init(appParam());
        assertEquals(SFErrorCode.LICENSE_NOT_ACTIVATED, result);
        // Because init was refused, the engine never started and recognize reports SDK_NOT_INIT.
        assertEquals(SFErrorCode.SDK_NOT_INIT, manager.recognize(stripes(0xffff0000, 0xffffff00), 5, new SFRecognizedResult()));
        manager.setAppAuth("");
        // An empty app auth is reported as APP_AUTH_EMPTY instead of the licence error, so the
        // auth is checked first.
        assertEquals(SFErrorCode.APP_AUTH_EMPTY, manager.init(appParam()));
    }

    @Test
    public void initBehindLicenceLoadsGalleryAndStartsServices() {
        assertEquals(SFErrorCode.SUCCESS, manager.load(appParam()));
        ProductFeature stored = new ProductFeature();
        // getFeature returns 0 on success and fills stored. The feature is saved under code apple,
        // and release follows so that the second load reads it back from the database.
        assertEquals(0, manager.getFeature(stripes(0xffff0000, 0xffffff00), stored));
        stored.setProductCode("apple");
        FeatureDatabase.getInstance(app).saveFeature(stored);
        manager.release();

        assertEquals(SFErrorCode.SUCCESS, manager.load(appParam()));
        // getNextStartedService pops started services in order, so load must start
        // ExpiredDataClearService before ModelUpgradeService.
        assertEquals(ExpiredDataClearService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ModelUpgradeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SFErrorCode.SUCCESS, trayCorners());
        SFRecognizedResult result = new SFRecognizedResult();
        assertEquals(SFErrorCode.SUCCESS, manager.recognize(stripes(0xffff0000, 0xffffff00), 5, result));
        // The apple feature saved before the reload is the only match for the same stripes.
        assertEquals(List.of("apple"), codes(result));
    }

    @Test
    public void cropPointsBringTheTrayToTheSampleSize() {
        CropPoints missing = new CropPoints();
        missing.leftTopPoint = new SFPointF(0, 0);
        // A single corner is not enough; all four crop points are required.
        assertEquals(SFErrorCode.PARAM_ERROR, manager.setCropPoints(missing));

        Bitmap camera = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        camera.eraseColor(0xff0000ff);
        CropPoints points = new CropPoints();
        points.leftTopPoint = new SFPointF(80, 60);
        points.rightTopPoint = new SFPointF(720, 60);
        points.leftBottomPoint = new SFPointF(80, 540);
        points.rightBottomPoint = new SFPointF(720, 540);
        // The corners inset the 800x600 frame by 80 and 60 px, leaving a 640x480 region.
        assertEquals(SFErrorCode.SUCCESS, manager.setCropPoints(points));
        // The crop must come out at the 640x480 sample size whatever the frame size.
        Mat tray = SFRecognitionApi.getInstance(app).getAlgoCropMat(camera);
        assertEquals(640, tray.cols());
        assertEquals(480, tray.rows());
        double[] rightBottom = tray.get(470, 630);
        // Mat.get takes row then column, so this is a pixel near the bottom-right corner. The
        // frame is pure blue, and channel 2 reads 255, so blue is the crop's third channel, as in
        // RGB order.
        assertEquals(255.0, rightBottom[2], 0.0);
    }

    @Test
    public void feedbackLearnsAndRecognizeRanksLearnedProductsFirst() throws Exception {
        assertEquals(SFErrorCode.SUCCESS, manager.load(appParam()));
        trayCorners();
        Bitmap apple = stripes(0xffff0000, 0xffffff00);
        Bitmap pear = stripes(0xff00ff00, 0xff0000ff);

        SFRecognizedResult first = new SFRecognizedResult();
        assertEquals(SFErrorCode.SUCCESS, manager.recognize(apple, 5, first));
        // The gallery is empty after setUp, so the first recognition has no candidates.
        assertTrue(first.getMatchResults().isEmpty());
        assertEquals(SFErrorCode.SUCCESS, manager.feedback(first, product("A1", "apple")));
        SFRecognizedResult second = new SFRecognizedResult();
        manager.recognize(pear, 5, second);
        manager.feedback(second, product("P1", "pear"));
        // The learning started by both feedback calls runs on the worker and must finish before
        // the database is checked.
        drain();

        SFRecognizedResult result = new SFRecognizedResult();
        // The second stripe colour differs slightly from the learned apple, yet A1 must still rank
        // first.
        assertEquals(SFErrorCode.SUCCESS, manager.recognize(stripes(0xffff0000, 0xffffff10), 5, result));
        assertEquals("A1", result.getMatchResults().get(0).code);
        assertTrue(FeatureDatabase.getInstance(app).hasFeature("P1"));
        // Recent SKUs are newest first: P1 was fed back last.
        assertEquals(List.of("P1", "A1"), FeatureDatabase.getInstance(app).getRecentSkus());
        // Feedback stores one image per product in a folder named after the code.
        File[] images = new File(SFConstant.getImageDir(), "A1").listFiles();
        assertEquals(1, images.length);
        File decrypted = new File(images[0].getPath() + ".jpg");
        assertTrue(ImageFileUtils.decryptFile(images[0], decrypted));
        // After decryption, the stored image must be exactly as long as the upload image saved for
        // the first recognition's request.
        assertEquals(Files.size(new File(UploadUtils.getImageFilePath(first.requestId)).toPath()), decrypted.length());
        UploadDataManager uploads = UploadDataManager.getInstance(app);
        assertNotNull(uploads.getImageByRequestId(first.requestId));
        assertTrue(uploads.getAllUploadTaskDb().stream().anyMatch(t -> first.requestId.equals(t.getRequestId())));
        // Feedback without a recognition result is a parameter error.
        assertEquals(SFErrorCode.PARAM_ERROR, manager.feedback(null, product("A1", "apple")));
    }

    @Test
    public void recognizeReportsTrayProblems() {
        Bitmap apple = stripes(0xffff0000, 0xffffff00);
        manager.load(appParam());
        // No crop points have been set yet in this test, so recognize cannot crop.
        assertEquals(SFErrorCode.IMAGE_CROP_EMPTY, manager.recognize(apple, 5, new SFRecognizedResult()));
        trayCorners();
        Bitmap empty = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        empty.eraseColor(0xff808080);
        SFErrorCode blank = manager.recognize(empty, 5, new SFRecognizedResult());
        assertEquals(SFErrorCode.DETECT_BLANK, blank);
        // DETECT_BLANK carries code -6007.
        assertEquals(-6007, blank.getCode());
        // A null bitmap is rejected as an image error before any cropping.
        assertEquals(SFErrorCode.IMAGE_ERROR, manager.recognize(null, 5, new SFRecognizedResult()));
    }

    @Test
    public void productNamesMatchTheBasicModelLabels() throws Exception {
        manager.load(appParam());
        List<SFProductInfo> products = List.of(product("1001", "红富士苹果"), product("1002", "进口香蕉"), product("1003", "牛奶"));
        // Only the call is checked here; the label rows are written later on the worker, hence
        // drain.
        assertEquals(SFErrorCode.SUCCESS, manager.matchProductNameWithBasicModel(products));
        drain();
        List<String> pairs = new ArrayList<>();
        try (Cursor cursor = FeatureDatabase.getInstance(app).getReadableDatabase()
                .rawQuery("select basic_label, basic_sku from basic_label_sku order by basic_label", null)) {
            while (cursor.moveToNext()) {
                pairs.add(cursor.getInt(0) + "=" + cursor.getString(1));
            }
        }
        // The first two products are paired with basic labels 0 and 1, and the third product gets
        // no row.
        assertEquals(List.of("0=1001", "1=1002"), pairs);
    }

    @Test
    public void getFeatureExtractsStoredImagesBehindLicence() {
        manager.load(appParam());
        ProductFeature feature = new ProductFeature();
        // A return of 0 means success. The feature has 128 values and gets a positive id.
        assertEquals(0, manager.getFeature(stripes(0xffff0000, 0xffffff00), feature));
        assertEquals(128, feature.getFeature().length);
        assertTrue(feature.getFeatureId() > 0);
    }

    @Test
    public void releaseStopsTheEngineAndUnbinds() {
        manager.load(appParam());
        manager.release();
        // Release unbinds exactly one service connection and leaves the engine unusable until it
        // is loaded again.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(SFErrorCode.SDK_NOT_INIT, manager.recognize(stripes(0xffff0000, 0xffffff00), 5, new SFRecognizedResult()));
    }

    @Test
    public void errorCodesReadInTheAppLanguage() {
        // The localized text is followed by the message in parentheses.
        assertEquals("Licence expired(server)", SFErrorCode.getI18NMessage(app, SFErrorCode.LICENSE_EXPIRED.setMessage("server")));
        // A null message leaves just the localized text.
        assertEquals("Unknown error", SFErrorCode.getI18NMessage(app, SFErrorCode.UNKNOWN.setMessage(null)));
        // For EMPTY only the parenthesized message is expected.
        assertEquals("(only)", SFErrorCode.getI18NMessage(app, SFErrorCode.EMPTY.setMessage("only")));
        // toString gives the English text for the code.
        assertEquals("Tray is empty", SFErrorCode.DETECT_BLANK.setMessage(null).toString());
    }

    @Test
    public void reExtractionEndsAtTheLicenceCheckAndTheReceiverShowsIt() throws Exception {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mitator.action.FinishFeature");
        filter.addAction("com.mitator.action.StartExtract");
        filter.addAction("com.mitator.action.ProcessFeature");
        filter.addAction("com.mitator.action.ExceptionExtract");
        // The receiver gets the extraction's broadcasts, and the test later reads the toast it
        // shows.
        app.registerReceiver(new UpdateModelReceiver(), filter);
        ModelUpgradeService service = Robolectric.setupService(ModelUpgradeService.class);
        IBinder local = service.onBind(new Intent());
        // bound from the app's process: no local interface, so every call goes through transact
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Each transaction is forwarded to the service's own binder, so arguments and
                // results travel through Parcels as they would across processes.
                return local.transact(code, data, reply, flags);
            }
        };
        // The anonymous Binder has no attached interface, so asInterface returns the proxy rather
        // than the local stub.
        IModelUpgradeServiceInterface upgrade = IModelUpgradeServiceInterface.Stub.asInterface(remote);
        upgrade.setAppAuth("app-auth");
        // True only means the extraction was accepted; its outcome arrives as broadcasts.
        assertTrue(upgrade.forceExtract());

        List<String> actions = new ArrayList<>();
        // Polls for up to 200 × 50 ms = 10 s. The action list is rebuilt each round from all
        // broadcasts sent so far.
        for (int i = 0; i < 200 && !actions.contains("com.mitator.action.ExceptionExtract"); i++) {
            Thread.sleep(50);
            actions.clear();
            shadowOf(app).getBroadcastIntents().forEach(intent -> actions.add(intent.getAction()));
        }
        // Extraction stops at the licence check, so neither ProcessFeature nor FinishFeature is
        // ever sent.
        assertEquals(List.of("com.mitator.action.StartExtract", "com.mitator.action.ExceptionExtract"), actions);
        // Runs the main-looper work queued by the receiver so that its toast is posted.
        shadowOf(Looper.getMainLooper()).idle();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        // The toast joins a fixed prefix with the localized licence error.
        assertTrue(toast, toast.startsWith("Updating recognition data failed:") && toast.contains("Licence not activated"));
    }

    @Test
    public void expiredDataPassEmptiesTempAndKeepsTheLastTenImages() throws Exception {
        File temp = new File(SFConstant.getTempDir(), "left.jpg");
        // A leftover temp file that the clearing pass must delete.
        assertTrue(temp.createNewFile());
        File folder = new File(SFConstant.getImageDir(), "A1");
        folder.mkdirs();
        // Creates 12 images, 100010.sfjpg through 100021.sfjpg.
        for (int i = 10; i < 22; i++) {
            assertTrue(new File(folder, "1000" + i + ".sfjpg").createNewFile());
        }
        ExpiredDataClearService service = Robolectric.setupService(ExpiredDataClearService.class);
        Thread clear = null;
        // The service does not expose its clearing thread, so it is found among live threads by
        // class name, polling for up to 10 s.
        for (int i = 0; i < 200 && clear == null; i++) {
            Thread.sleep(50);
            clear = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getClass().getName().endsWith("ExpiredDataClearService$ClearThread")).findFirst().orElse(null);
        }
        // an interrupted first wait starts the pass at once instead of after ten minutes
        clear.interrupt();
        // Waits for up to 10 s until the temp file is gone and the folder holds at most 10 images.
        for (int i = 0; i < 200 && (temp.exists() || folder.list().length > 10); i++) {
            Thread.sleep(50);
        }
        // Stops the service so its thread does not outlive the test.
        service.onDestroy();
        assertFalse(temp.exists());
        assertEquals(10, folder.list().length);
        // Of the 12 images, the two lowest-numbered ones are deleted: 100011 is gone and 100012 is
        // the lowest kept.
        assertFalse(new File(folder, "100011.sfjpg").exists());
        assertTrue(new File(folder, "100012.sfjpg").exists());
    }
}
