package com.lanvavia.sas.activity;

import static com.lanvavia.sas.AppTestSupport.field;
import static com.lanvavia.sas.AppTestSupport.goods;
import static com.lanvavia.sas.AppTestSupport.place;
import static com.lanvavia.sas.AppTestSupport.popup;
import static com.lanvavia.sas.AppTestSupport.popupMessage;
import static com.lanvavia.sas.AppTestSupport.tabs;
import static com.lanvavia.sas.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.scaler.AclasScaler;
import com.lanvavia.sas.AppTestSupport;
import com.lanvavia.sas.R;
import com.lanvavia.sas.ShadowUtilis;
import com.lanvavia.sas.utils.UpdateModelReceiver;
import com.lanvavia.sas.utils.UserUtils;
import com.lanvavia.sas.utils.Utils;
import com.mitator.cameralibrary.camera.controller.SFCamera;
import com.mitator.cameralibrary.service.SFCameraService;
import com.mitator.recognition.BehindLicence;
import com.mitator.recognition.SFAiFreshManager;
import com.mitator.recognition.SFErrorCode;
import com.mitator.recognition.bean.SFRecognizedResult;
import com.mitator.recognition.db.FeatureDatabase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import vendorcloud.TestCloud;

/**
 * The main screen's scale, printer, menu and AI jobs, on the scale simulator, the printer stand-in and
 * the recognition and camera SDKs (begun behind their licence checks).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MainActivityDeviceTest {
    private static final Path LINK = Paths.get("target", "ttyScale").toAbsolutePath();
    private static final Path LABELS = Paths.get(System.getenv("AUTOREPLYPRINT_OUTPUT"));

    private Process sim;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshInstall();
        Intent main = AppTestSupport.logIn("13800000001", "123456");
        sim = AppTestSupport.scale(LINK);
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", 0L);
        ReflectionHelpers.setStaticField(SFAiFreshManager.class, "instance", null);
        TestCloud.server();
        controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        activity = controller.get();
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.shop_rv)).getChildCount() == 20);
    }

    @After
    public void tearDown() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        sim.destroy();
        ReflectionHelpers.setStaticField(SFAiFreshManager.class, "instance", null);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private void tapGoods(int index) {
        ((ViewGroup) activity.findViewById(R.id.shop_rv)).getChildAt(index).performClick();
    }

    private AclasScaler.WeightInfoNew weight() {
        try {
            return field(activity, "m_weight");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void awaitWeight(Predicate<AclasScaler.WeightInfoNew> wanted) throws InterruptedException {
        waitFor(() -> wanted.test(weight()));
    }

    private void awaitConnected() throws InterruptedException {
        String saved = activity.getString(R.string.scale_port_saved, LINK.toString());
        waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Puts a new load on and waits for one of its readings that has not settled yet. */
    private void placeUnsettled(String kg) throws Exception {
        place(sim, kg);
        awaitWeight(w -> !w.isStable && w.netWeight > 0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static long labelsSize() throws Exception {
        return Files.exists(LABELS) ? Files.size(LABELS) : 0;
    }

    /** The label pages printed since the output file had the given size, once one is cut. */
    private static String labelsFrom(long start) throws Exception {
        String[] printed = new String[1];
        waitFor(() -> {
            try {
                byte[] all = Files.readAllBytes(LABELS);
                printed[0] = new String(all, (int) start, all.length - (int) start, StandardCharsets.UTF_8);
                return printed[0].contains("CUT\n");
            } catch (Exception e) {
                return false;
            }
        });
        return printed[0];
    }

    private static void assertLines(String label, String... parts) {
        for (String part : parts) {
            assertTrue(part + " not in " + label, label.contains(part));
        }
    }

    @Test
    public void savedPortConnectsShowsLiveWeightAndReconnectsAfterADrop() throws Exception {
        awaitConnected();
        place(sim, "1.25");
        waitFor(() -> "1.250".equals(text(R.id.weight_id)));
        assertEquals("0.0 kg", text(R.id.tv_tareWeight));

        ShadowToast.reset();
        sim.destroy();
        waitFor(() -> !flag("isScaleConnected"));
        sim = AppTestSupport.scale(LINK);
        idle(1500);
        awaitConnected();
        assertTrue(flag("isScaleConnected"));
    }

    @Test
    public void aPortThatDoesNotAnswerMovesTheScanOnToNotFound() throws Exception {
        controller.pause().stop().destroy();
        sim.destroy();
        sim.waitFor();
        UserUtils.getInstance().setSerialPortName(activity, Paths.get("target", "no-scale-port").toAbsolutePath().toString());
        controller = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup();
        activity = controller.get();
        String notFound = activity.getString(R.string.scale_not_found);
        for (int i = 0; i < 100 && !notFound.equals(text(R.id.weight_id)); i++) {
            Thread.sleep(50);
            idle(2500);
        }
        assertEquals(notFound, text(R.id.weight_id));
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tareAndZeroTareAStableLoadOnlyAndNotTwiceWithin500ms() throws Exception {
        awaitConnected();
        place(sim, "0.3");
        awaitWeight(w -> w.isStable && w.netWeight == 0.3f);
        tap(R.id.remove_the_peel_id);
        assertEquals("去皮成功", text(R.id.tv_result));
        waitFor(() -> "0.3 kg".equals(text(R.id.tv_tareWeight)) && "0.000".equals(text(R.id.weight_id)));
        tap(R.id.to_zero_id);
        assertEquals("请重新放入秤盘", text(R.id.tv_result));

        idle(600);
        placeUnsettled("0.8");
        tap(R.id.to_zero_id);
        assertEquals("重量不稳定", text(R.id.tv_result));
    }

    @Test
    public void discountThenWeighAndPrintLabelsTheGoodsAndResetsTheDiscount() throws Exception {
        tap(R.id.zhekou_btn);
        View keypad = popup();
        keypad.findViewById(R.id.btnNum_08).performClick();
        keypad.findViewById(R.id.btnNum_00).performClick();
        keypad.findViewById(R.id.btnNum_D).performClick();
        assertEquals("Discount: 80", text(R.id.zhekou_btn));

        awaitConnected();
        place(sim, "0.5");
        awaitWeight(w -> w.isStable && w.netWeight == 0.5f);
        long start = labelsSize();
        tapGoods(0);
        String label = labelsFrom(start);
        waitFor(() -> "Discount: 100".equals(text(R.id.zhekou_btn)));
        assertEquals("100", UserUtils.getInstance().getDiscount());
        assertLines(label, "TEXT 5,0,\"28\",0,\"Apple\"", "\"PLU:1001  ", "\"重量:500g\"", "\"单价:12.50/kgx80%\"",
                "\"总价:5.00 元\"", "\"Green Valley Market\"", "BARCODE 5,158,\"128\",70,0,0,2,2,\"00500080101\"");
    }

    @Test
    public void weighAndPrintRefusesEmptyPanOverloadUnstableAndShortStock() throws Exception {
        awaitConnected();
        tapGoods(0);
        assertEquals(activity.getString(R.string.qfrsp), popupMessage());
        place(sim, "16");
        awaitWeight(w -> w.isOverWeight);
        tapGoods(0);
        assertEquals(activity.getString(R.string.zlyc), popupMessage());
        placeUnsettled("0.5");
        tapGoods(0);
        assertEquals(activity.getString(R.string.zlbwd), popupMessage());
        awaitWeight(w -> w.isStable && w.netWeight == 0.5f);
        long start = labelsSize();
        tapGoods(11);
        assertEquals(activity.getString(R.string.stock_insufficient), popupMessage());
        assertEquals(start, labelsSize());
    }

    @Test
    public void printBySnLabelsPieceGoodsAndRefusesUnknownAndWeighedOnes() throws Exception {
        tap(R.id.print_sn_btn);
        View sn = popup();
        for (String key : new String[]{"9", "9", "submit"}) {
            sn.findViewWithTag(key).performClick();
        }
        assertEquals(activity.getString(R.string.product_not_found_in_inventory), popupMessage());
        for (String key : new String[]{"c", "1", "0", "0", "1", "submit"}) {
            sn.findViewWithTag(key).performClick();
        }
        assertEquals(activity.getString(R.string.czsp), popupMessage());

        sn.findViewWithTag("c").performClick();
        for (String key : new String[]{"2", "0", "0", "3"}) {
            sn.findViewWithTag(key).performClick();
        }
        sn.findViewById(R.id.shuliang_tv).performClick();
        sn.findViewWithTag("3").performClick();
        sn.findViewById(R.id.zhekou_tv).performClick();
        sn.findViewWithTag("8").performClick();
        sn.findViewWithTag("5").performClick();
        long start = labelsSize();
        sn.findViewWithTag("submit").performClick();
        assertLines(labelsFrom(start), "\"Name: 可乐\"", "\"PLU: 2003\"", "\"数量:3\"", "\"单价:3.00x85%\"",
                "\"Total: 7.65\"", "\"Green Valley Market\"", "\"00003085203\"");
    }

    @Test
    public void moreMenuSwitchesPrePackModeSavesTheScalePortAndRelaunchesInTheChosenLanguage() throws Exception {
        tap(R.id.gengduo_btn);
        popup().findViewById(R.id.prepack_mode_btn).performClick();
        assertEquals(activity.getString(R.string.work_mode_prepack), text(R.id.tv_work_mode));
        assertEquals(View.GONE, activity.findViewById(R.id.activation_ai_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ai_camera_view).getVisibility());
        tap(R.id.gengduo_btn);
        popup().findViewById(R.id.prepack_mode_btn).performClick();
        assertEquals(activity.getString(R.string.work_mode_ai), text(R.id.tv_work_mode));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activation_ai_view).getVisibility());

        String other = Paths.get("target", "ttyOther").toAbsolutePath().toString();
        ShadowUtilis.PORTS.add(other);
        tap(R.id.gengduo_btn);
        popup().findViewById(R.id.chengchuankou_btn).performClick();
        ((ViewGroup) popup().findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        assertEquals(other, UserUtils.getInstance().getSerialPortName());

        tap(R.id.gengduo_btn);
        popup().findViewById(R.id.yuyangshezhi_btn).performClick();
        // The app ends its process after the relaunch: the exit is trapped so the test JVM lives on
        // (a security manager, which the pom's -Djava.security.manager=allow keeps available).
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            throw new AssertionError("the app did not end its process");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals("zh", UserUtils.getInstance().getLanguage());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), relaunch.getComponent().getClassName());
        Intent main = shadowOf(Robolectric.buildActivity(StartActivity.class, relaunch).setup().get()).getNextStartedActivity();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        activity = controller.get();
        assertEquals("AI模式", text(R.id.tv_work_mode));
    }

    private static String shownMessage() {
        android.widget.PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window == null || window.getContentView().findViewById(R.id.hint_tv) == null ? "" : popupMessage();
    }

    private boolean flag(String name) {
        try {
            return AppTestSupport.<Boolean>field(activity, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Types a licence number and taps activate: the licence check and the activation are refused. */
    private void activationRefused() throws Exception {
        ((EditText) activity.findViewById(R.id.license_no_et)).setText("L-TEST");
        tap(R.id.btn_activation_ai);
        waitFor(() -> shownMessage().contains("no licence can be issued"));
        waitFor(() -> !flag("aiInitializing"));
    }

    @Test
    public void aiActivationAsksForANumberThenIsRefusedWithTheServersMessage() throws Exception {
        tap(R.id.btn_activation_ai);
        assertEquals("请输入设备激活码进行激活", ShadowToast.getTextOfLatestToast());
        activationRefused();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activation_ai_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ai_camera_view).getVisibility());
        assertFalse(flag("isAiOk"));
        assertEquals("", UserUtils.getInstance().getLicenseNo());
    }

    /**
     * A preview frame of a tray with stripes on it. Robolectric's RenderScript converts nothing, so
     * the picture the conversion would give is painted into the controller's frame bitmap first.
     */
    private static void frame(SFCamera camera, Camera device) {
        Bitmap picture = ReflectionHelpers.getField(camera, "previewBitmap");
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i % picture.getWidth()) / 40 % 2 == 0 ? 0xff0000ff : 0xff00ffff;
        }
        picture.setPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        shadowOf(device).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
    }

    /**
     * Empties the pan, then puts the load on again and lets the recognition delay pass. The recognition
     * thread stamps the 1000 ms debounce with the clock it reads, so the clock is held until it has,
     * and only then moved on past the debounce for the next one.
     */
    private void reweigh() throws Exception {
        place(sim, "0");
        waitFor(() -> "0.000".equals(text(R.id.weight_id)));
        place(sim, "0.5");
        awaitWeight(w -> w.isStable && w.netWeight == 0.5f);
        Handler handler = field(activity, "handler");
        int recognition = field(activity, "MSG_RECOGNIZE_DELAY");
        waitFor(() -> handler.hasMessages(recognition));
        idle(500);
        long due = SystemClock.uptimeMillis();
        waitFor(() -> ReflectionHelpers.<Long>getStaticField(Utils.class, "lastClickTime") >= due);
        idle(600);
    }

    @Test
    public void recognitionBehindTheLicenceChecksShowsMatchesAndLeavingReleasesTheDevices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> tips = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.tv_result)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tips.add(s.toString());
            }
        });
        SFCameraService service = Robolectric.buildService(SFCameraService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SFCameraService.class), service.onBind(null));
        SFAiFreshManager manager = BehindLicence.install(app);
        FeatureDatabase.getInstance(app).clearAll();
        awaitConnected();
        activationRefused();

        // Begins behind the app's licence check, at its authorised step.
        Object controllerState = ReflectionHelpers.callInstanceMethod(field(activity, "loginStatusController"), "authSuccess");
        ReflectionHelpers.callInstanceMethod(controllerState, "work");
        waitFor(() -> flag("isAiOk"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ai_camera_view).getVisibility());
        assertEquals("L-TEST", UserUtils.getInstance().getLicenseNo());
        app.sendBroadcast(new Intent("com.mitator.action.ProcessFeature")
                .putExtra("ProcessFeatureTotal", 4).putExtra("ProcessFeatureCurrent", 1));
        idle(0);
        assertEquals(app.getString(com.mitator.recognition.R.string.sf_extract_progress, 1, 4), ShadowToast.getTextOfLatestToast());

        // A stable weight asks the camera for a frame; the camera's own licence check refuses to open.
        reweigh();
        waitFor(() -> tips.contains(activity.getString(R.string.main_recog_image_null)));
        idle(200);
        waitFor(() -> tips.stream().anyMatch(t -> t.startsWith("相机打开失败:")));
        // Begins behind the camera's check, where the open hands the controller its camera.
        SFCamera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "cameraManager"), "camera");
        Camera device = Camera.open(0);
        ReflectionHelpers.setField(camera, "camera", device);
        camera.startPreview();
        waitFor(() -> tips.contains("相机打开成功"));
        assertTrue(tips.toString(), tips.stream().anyMatch(t -> t.startsWith("设置秤盘标定框成功:CropPoints{")));

        frame(camera, device);
        reweigh();
        String none = activity.getString(R.string.wsbdsp);
        waitFor(() -> tips.contains(none));
        assertEquals(0, goods(activity).getData().size());

        ((ViewGroup) activity.findViewById(R.id.rv_choose_menu3)).getChildAt(1).performClick();
        long start = labelsSize();
        tapGoods(0);
        labelsFrom(start);
        waitFor(() -> FeatureDatabase.getInstance(app).hasFeature("101"));

        frame(camera, device);
        reweigh();
        waitFor(() -> goods(activity).getData().size() == 1 && tabs(activity).getIndex() == 0);
        assertEquals("101", goods(activity).getData().get(0).getId());
        start = labelsSize();
        tapGoods(0);
        assertTrue(labelsFrom(start).contains("\"Apple\""));

        controller.pause().stop().destroy();
        assertFalse(AppTestSupport.<AclasScaler>field(activity, "m_scaler").AclasIsConnect());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof UpdateModelReceiver));
        assertEquals(SFErrorCode.SDK_NOT_INIT, manager.recognize(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), 5, new SFRecognizedResult()));
        assertEquals(SFCameraService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
