/*
 * Robolectric tests of SFCameraView, a SurfaceView that opens and closes its camera from surface
 * callbacks when its autoOpen and autoClose attributes are set. Creating or destroying the surface
 * is simulated by calling every callback registered on Robolectric's fake holder and then idling
 * the main looper for 200 ms, so that posted work runs. The licence server address points at a
 * local port, so each auto-open ends in a permission failure. Tests that need frames then hand the
 * manager's controller a Robolectric Camera by reflection and start its preview directly.
 */
package com.mitator.cameralibrary.camera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.mitator.camera.library.R;
import com.mitator.cameralibrary.ViewEvents;
import com.mitator.cameralibrary.camera.controller.SFCamera;
import com.mitator.cameralibrary.camera.controller.SFCameraManager;
import com.mitator.cameralibrary.camera.listener.SFCameraViewPreviewListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SFCameraViewTest {

    private Activity activity;
    private final ViewEvents events = new ViewEvents();

    @Before
    public void setUp() {
        // Sends the licence request to port 9 on the local machine, so the open is refused and the
        // tests can expect the SFM-1 failure.
        System.setProperty("sf.auth.ip", "http://127.0.0.1:9");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Both attributes take the same value, so one flag turns auto open and auto close on or off
     * together.
     */
    private SFCameraView inflate(boolean auto) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.autoOpen, String.valueOf(auto))
                .addAttribute(R.attr.autoClose, String.valueOf(auto))
                .build();
        SFCameraView view = new SFCameraView(activity, attrs);
        view.setAppAuth("camera-test-key");
        view.setCameraStatusListener(events);
        return view;
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(SFCameraView view) {
        // The view registers its own SurfaceHolder callbacks on this fake holder, and they are
        // called from here.
        return ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
    }

    private static void surface(SFCameraView view, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(view);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) callback.surfaceCreated(holder);
            else callback.surfaceDestroyed(holder);
        }
        // 200 ms gives delayed posts from the open and close paths time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void autoOpenOpensThroughTheLicenceCheckAndAutoCloseReleases() {
        SFCameraView view = inflate(true);
        surface(view, true);
        // Creating the surface auto-opens, which reaches the licence check and produces exactly
        // one failure.
        assertEquals(Arrays.asList("failed SFM-1 permission denied(-1007)"), events.events);

        surface(view, false);
        view.openCamera();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the surface auto-closes and reports closed. An explicit openCamera after that
        // reports a second failure with a different message.
        assertEquals(Arrays.asList("failed SFM-1 permission denied(-1007)", "closed", "failed 相机尚未初始化"), events.events);
    }

    @Test
    public void withoutTheAttributesTheSurfaceOpensNothing() {
        SFCameraView view = inflate(false);
        surface(view, true);
        // With autoOpen false, the surface callback starts nothing, so no event is recorded.
        assertEquals(0, events.events.size());
    }

    /** The legacy camera of an auto-opened view, started behind the licence check. */
    private Camera startBehindCheck(SFCameraView view) {
        surface(view, true);
        // Reaches from view to manager to controller by reflection and gives the controller an
        // opened device.
        SFCameraManager manager = ReflectionHelpers.getField(view, "cameraManager");
        SFCamera camera = ReflectionHelpers.getField(manager, "camera");
        Camera device = Camera.open(0);
        ReflectionHelpers.setField(camera, "camera", device);
        camera.startPreview();
        return device;
    }

    @Test
    public void framesBehindTheCheckAreHandedOutOnce() {
        SFCameraView view = inflate(true);
        shadowOf(startBehindCheck(view)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertNotNull(view.generateAlgoImage());
        // A frame is handed out once. A second call before any new frame returns null.
        assertNull(view.generateAlgoImage());
    }

    @Test
    public void aFrameTakenWhileItIsHandledStillReachesTheCropMat() {
        SFCameraView view = inflate(true);
        Camera device = startBehindCheck(view);
        // Crop mat mode is on, and the preview listener calls generateAlgoImage from inside frame
        // delivery, so the frame is taken while it is still being handled.
        view.setUseCropMat(true);
        view.setCameraPreviewListener(new SFCameraViewPreviewListener() {
            @Override public void onPreviewStart(int width, int height) { }
            @Override public void onCameraPreview(Bitmap bitmap) { view.generateAlgoImage(); }
        });
        shadowOf(device).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // Taking the image during handling must not use up the frame meant for the crop mat.
        assertNotNull(view.generateAlgoCropMat());
    }
}
