/*
 * Robolectric tests of the camera controllers, which drive each controller with simulated devices
 * and record every status and preview callback in two lists. The status list holds one short
 * string per callback, so most tests compare its joined text or check whether an entry is present.
 * The frames list holds each Bitmap the preview callback receives. The Robolectric main looper is
 * paused, so timed behaviour such as frame thinning and the no-frame watchdog runs only when a
 * test idles it for a set number of milliseconds. Legacy controllers get an opened Camera through
 * their private field, set by reflection, rather than through their own open step.
 */
package com.mitator.cameralibrary.camera.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.ICameraHelper;
import com.mitator.cameralibrary.camera.SFCameraConfig;
import com.mitator.cameralibrary.camera.SFCameraPreviewSize;
import com.mitator.cameralibrary.config.SFCameraConstants;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs under Robolectric, so Camera, CameraManager, SharedPreferences, USB classes and the main
 * Looper are simulated in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {

    private Application app;
    /**
     * JUnit builds a new instance for each test method, so both lists start empty in every test
     * and then hold the full history of that test in call order.
     */
    private final List<String> status = new ArrayList<>();
    private final List<Bitmap> frames = new ArrayList<>();

    /**
     * Each callback appends a fixed tag, plus the message for failures and errors, so expected
     * sequences such as "[preview 640x480, opened]" can be compared as plain strings.
     */
    private final SFCamera.CameraStatusCallback statusCallback = new SFCamera.CameraStatusCallback() {
        @Override public void onOpenStart(SFCameraConfig configs) { status.add("start"); }
        @Override public void onOpenSuccess() { status.add("opened"); }
        @Override public void onOpenFailed(String msg) { status.add("failed " + msg); }
        @Override public void onClosed() { status.add("closed"); }
        @Override public void onCameraError(Throwable e) { status.add("error " + e.getMessage()); }
        @Override public void onCameraParamChanged(SFCameraConfig configs) { status.add("changed"); }
    };

    private final SFCamera.CameraPreviewCallback previewCallback = new SFCamera.CameraPreviewCallback() {
        @Override public void onPreviewStart(int width, int height) { status.add("preview " + width + "x" + height); }
        @Override public void onPreviewFrame(Bitmap frame) { frames.add(frame); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due in that
     * span; delayed posts inside the controllers fire only this way.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The legacy controller past its licence check, holding the opened camera. */
    private Camera startLegacy(LegacyCameraController controller) {
        controller.setCameraStatusCallback(statusCallback);
        controller.setCameraPreviewCallback(previewCallback);
        controller.initialize(new SFCameraConfig(app));
        Camera camera = Camera.open(0);
        // Fills the private field that an open would set, so startPreview runs against the
        // Robolectric camera.
        ReflectionHelpers.setField(controller, "camera", camera);
        controller.startPreview();
        return camera;
    }

    /**
     * Feeds 60 preview frames 1000/fps ms apart and returns how many Bitmaps reached the preview
     * callback. At 25 fps that is 40 ms per frame, 2.4 s in all. At 60 fps it is 16 ms per frame
     * (integer division), about 1 s in all.
     */
    private int deliveredAt(int fps) {
        LegacyCameraController controller = new LegacyCameraController(app);
        Camera camera = startLegacy(controller);
        // Drops anything delivered during start-up, so the count covers only the 60 injected
        // frames.
        frames.clear();
        for (int i = 0; i < 60; i++) {
            idle(1000 / fps);
            // 640*480*3/2 = 460800 bytes: one 12-bit-per-pixel 4:2:0 frame at the default 640x480
            // preview.
            shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        }
        // The test calls this helper twice, so each run releases its controller before the next
        // one starts.
        controller.release();
        return frames.size();
    }

    @Test
    public void framesAreThinnedOnlyAtHighRates() {
        // At 25 fps every one of the 60 frames is delivered, so thinning has not begun at this
        // rate.
        assertEquals(60, deliveredAt(25));
        int delivered = deliveredAt(60);
        // About 15 of 60 frames a second are shown once the rate is measured.
        assertTrue("delivered " + delivered, delivered >= 15 && delivered <= 25);
    }

    @Test
    public void watchdogReportsAnErrorOnlyAfterFiveSecondsWithoutFrames() {
        LegacyCameraController controller = new LegacyCameraController(app);
        Camera camera = startLegacy(controller);
        // 4 s without frames stays under the 5 s limit, and the frame then resets the timer. The
        // next 4.9 s must pass with no error; the further 200 ms brings the total to 5.1 s since
        // the frame, and the error is raised.
        idle(4000);
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        idle(4900);
        assertTrue(status.toString(), !status.toString().contains("error"));
        idle(200);
        // The error entry carries the exception message, so this checks the exact text the
        // watchdog reports.
        assertTrue(status.toString(), status.contains("error 相机出图中断"));
    }

    @Test
    public void camera2OpensASessionBehindTheCheckAndCloses() throws Exception {
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Registers camera id "0" with default characteristics, so the Camera2 path finds a device
        // to open.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The object under test is a CameraXWrapper held as a Camera2Wrapper, so it must be
        // assignable to that type.
        Camera2Wrapper camera = new CameraXWrapper(app);
        camera.setCameraStatusCallback(statusCallback);
        camera.setCameraPreviewCallback(previewCallback);
        camera.initialize(new SFCameraConfig(app));
        camera.openDevice();
        camera.startPreview();
        // The open completes on another thread, so the test polls for up to 100 × 20 ms = 2 s of
        // real time instead of idling the looper.
        for (int i = 0; i < 100 && !status.contains("opened"); i++) {
            Thread.sleep(20);
        }
        // The preview size is reported before the open succeeds, which fixes that order for
        // callers.
        assertEquals("[preview 640x480, opened]", status.toString());
        camera.closeCamera();
        // Index 2 is the first entry after the two above, so the close must be the next event
        // recorded.
        assertEquals("closed", status.get(2));
    }

    @Test
    public void cameraTypeSettingChoosesTheCamera() {
        // Type n maps to expected[n-1]. Type 5 gives the same class as type 1.
        String[] expected = {"LegacyCameraController", "Camera2Wrapper", "UvcCamera", "CameraXWrapper", "LegacyCameraController"};
        for (int type = 1; type <= 5; type++) {
            // The manager reads the camera type from this preferences file, so each pass writes it
            // before building a new manager.
            app.getSharedPreferences(SFCameraConstants.SP_NAME, Context.MODE_PRIVATE).edit()
                    .putInt(SFCameraConstants.KEY_CAMERA_TYPE, type).commit();
            SFCameraManager manager = new SFCameraManager(app);
            manager.init(new SFCameraConfig(app), statusCallback, previewCallback);
            // The chosen controller is a private field of the manager, so its class is read by
            // reflection.
            Object camera = ReflectionHelpers.getField(manager, "camera");
            assertEquals(expected[type - 1], camera.getClass().getSimpleName());
            manager.release();
        }
    }

    @Test
    public void previewSizeIsKeptAsWidthByHeight() {
        SFCameraConfig config = new SFCameraConfig(app);
        // With nothing stored, the preview size defaults to 640x480.
        assertEquals(new SFCameraPreviewSize(640, 480), config.configSp.getPreviewSize());
        // The USB camera writes back the size the device reports.
        UvcCamera uvc = new UvcCamera(app);
        uvc.setCameraStatusCallback(statusCallback);
        uvc.initialize(config);
        // A static helper that takes the instance. The device-reported 1280x720 replaces the
        // stored size, fires one "changed" callback and is saved as "1280x720", width first.
        UvcCamera.updatePreviewSize(uvc, new Size(1280, 720));
        assertEquals("[changed]", status.toString());
        assertEquals(1280, uvc.getPreviewWidth());
        assertEquals("1280x720", app.getSharedPreferences(SFCameraConstants.SP_NAME, Context.MODE_PRIVATE)
                .getString(SFCameraConstants.KEY_PREVIEW_SIZE, null));
    }

    @Test
    public void uvcReopenSelectsTheStillAttachedDeviceOnItsNewHelper() {
        UvcCamera uvc = new UvcCamera(app);
        uvc.initialize(new SFCameraConfig(app));
        // A Robolectric-built UsbDevice with no configurations. Only its identity matters for
        // selection.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/003", 1, 2, 0, 0, 0, "", "Camera", "1.0",
                new UsbConfiguration[0], "", false, false, false, false, false).build(new IUsbSerialReader.Default());
        uvc.openCamera();
        uvc.selectUsbDevice(device);
        // Closing and reopening puts a new helper in place, so a device chosen earlier has to be
        // selectable again on it.
        uvc.closeCamera();
        uvc.openCamera();
        List<UsbDevice> selected = new ArrayList<>();
        // Swapped in after the reopen, so the count covers only selectDevice calls on the helper
        // now in use.
        ReflectionHelpers.setField(uvc, "cameraHelper", new CameraHelper() {
            @Override public void selectDevice(UsbDevice d) { selected.add(d); }
        });
        // The new helper reports the attached device again.
        uvc.selectUsbDevice(device);
        assertEquals(1, selected.size());
    }

    @Test
    public void uvcReopenedAtAnotherSizeReportsAndConvertsThatSize() {
        UvcCamera uvc = new UvcCamera(app);
        uvc.setCameraStatusCallback(statusCallback);
        uvc.setCameraPreviewCallback(previewCallback);
        uvc.initialize(new SFCameraConfig(app));
        uvc.openCamera();
        // The helper's open and frame listeners are private. The test calls them directly to act
        // as the device opening and sending frames.
        ICameraHelper.StateCallback state = ReflectionHelpers.getField(uvc, "stateCallback");
        IFrameCallback frameCallback = ReflectionHelpers.getField(uvc, "frameCallback");
        // The first open, at the default 640x480, reports the preview size and then opened.
        state.onCameraOpen(null);
        frameCallback.onFrame(ByteBuffer.allocate(640 * 480 * 3 / 2));
        // A helper that reports 320x240, as a device reopened at another size would.
        ReflectionHelpers.setField(uvc, "cameraHelper", new CameraHelper() {
            @Override public Size getPreviewSize() { return new Size(320, 240); }
        });
        state.onCameraOpen(null);
        frameCallback.onFrame(ByteBuffer.allocate(320 * 240 * 3 / 2));
        // The second open picks up the new size and reports changed, then the new preview size,
        // then opened. The 320x240 buffer (115200 bytes) is converted, so both frames reach the
        // preview callback.
        assertEquals("[preview 640x480, opened, changed, preview 320x240, opened]", status.toString());
        assertEquals(2, frames.size());
    }
}
