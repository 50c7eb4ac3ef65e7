/*
 * Robolectric tests of SFCameraService, driven through SFCameraServicePreviewView, which binds to
 * the service and passes camera status on to ViewEvents. setUp makes bindService return the
 * service's own binder and lays the view out at 640x480. It also points the licence server at a
 * local port, so every open through the check ends in an SFM-1 permission failure. Tests that need
 * frames let that open run, then give the manager's controller a Robolectric Camera by reflection
 * and start its preview. Restart and recreate run on other threads, so waitFor polls the event
 * list while advancing the main looper and sleeping in real time.
 */
package com.mitator.cameralibrary.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;

import com.mitator.cameralibrary.ViewEvents;
import com.mitator.cameralibrary.camera.controller.SFCamera;
import com.mitator.cameralibrary.camera.controller.SFCameraManager;
import com.mitator.cameralibrary.camera.view.SFCameraServicePreviewView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SFCameraServiceTest {

    private SFCameraService service;
    private SFCameraServicePreviewView view;
    private final ViewEvents events = new ViewEvents();

    @Before
    public void setUp() {
        // The licence server is this machine, on a port nothing listens on.
        System.setProperty("sf.auth.ip", "http://127.0.0.1:9");
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(SFCameraService.class).create().get();
        // Any bind to SFCameraService from this app receives the service's onBind result directly.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SFCameraService.class), service.onBind(null));
        view = new SFCameraServicePreviewView(app);
        view.measure(640, 480);
        view.layout(0, 0, 640, 480);
        view.setAppAuth("camera-test-key");
        view.setCameraStatusListener(events);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void openIsRefusedByTheLicenceCheck() {
        // The first call starts the bind and the open. No frame exists yet, so it returns null.
        assertNull(view.generateAlgoImage());
        idle(200);
        assertEquals(1, events.events.size());
        // Only the start of the error code is checked, so any code beginning with -10 passes.
        assertTrue(events.events.get(0), events.events.get(0).startsWith("failed SFM-1 permission denied(-10"));
    }

    /** Starts behind the licence check: the legacy controller gets its camera as the open would. */
    private SFCamera startLegacyBehindCheck() {
        assertNull(view.generateAlgoImage());
        // Lets the refused open finish before the device is injected, so the injected camera is
        // not overwritten.
        shadowOf(Looper.getMainLooper()).idle();
        SFCameraManager manager = ReflectionHelpers.getField(service, "cameraManager");
        SFCamera camera = ReflectionHelpers.getField(manager, "camera");
        // Puts the opened device into the private field of the controller that the service's
        // manager created.
        ReflectionHelpers.setField(camera, "camera", Camera.open(0));
        camera.startPreview();
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    @Test
    public void framesReachTheViewAndAreHandedOutOnce() {
        SFCamera camera = startLegacyBehindCheck();
        Camera device = ReflectionHelpers.getField(camera, "camera");
        shadowOf(device).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);

        Bitmap frame = view.generateAlgoImage();
        assertNotNull(frame);
        // Frames are converted at the 640x480 preview size.
        assertEquals(640, frame.getWidth());
        assertEquals(480, frame.getHeight());
        assertNull(view.generateAlgoImage());
        // Starting the preview on the injected camera is what reports opened.
        assertTrue(events.events.contains("opened"));
    }

    /**
     * Runs up to 200 rounds, each with 50 ms of looper time and 50 ms of real sleep, so about 10 s
     * of each. If no event starts with the prefix, it fails and lists the events.
     */
    private void waitFor(String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // advances the clock too: the recreate thread posts its open 100 ms ahead
            idle(50);
            for (String event : events.events) {
                if (event.startsWith(prefix)) return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + prefix + " in " + events.events);
    }

    @Test
    public void pausedConversionDeliversNoFrame() {
        SFCamera camera = startLegacyBehindCheck();
        Camera device = ReflectionHelpers.getField(camera, "camera");
        // While conversion is paused, an incoming frame yields nothing to hand out. After
        // resuming, the next frame does.
        view.pauseConvertImage(true);
        shadowOf(device).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertNull(view.generateAlgoImage());

        view.pauseConvertImage(false);
        shadowOf(device).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertNotNull(view.generateAlgoImage());
    }

    @Test
    public void supportedSizesLeaveOutNarrowOnes() {
        startLegacyBehindCheck();
        // The shadow camera offers 320x240 and 640x480.
        assertEquals("[640x480]", String.valueOf(view.getSupportedPreviewSize()));
    }

    @Test
    public void noFrameForFiveSecondsRestartsTheCamera() throws InterruptedException {
        // Restart on error is switched on before the camera starts, so the watchdog error leads to
        // a restart.
        view.setRestartOnError(true, -1);
        startLegacyBehindCheck();
        // 5 s of looper time without frames trips the watchdog. The restart then runs off the main
        // thread, hence the polling.
        idle(5000);
        waitFor("error ");
        // The restart closes the camera and opens it again, through the licence check.
        waitFor("closed");
        waitFor("failed SFM-1");
    }

    @Test
    public void recreateBuildsANewManagerAndOpensIt() throws InterruptedException {
        startLegacyBehindCheck();
        SFCameraManager before = ReflectionHelpers.getField(service, "cameraManager");
        // Recreating closes the camera and reopens it through the check. It also leaves a
        // different manager object in the service's field.
        view.recreateCamera();
        waitFor("closed");
        waitFor("failed SFM-1");
        SFCameraManager after = ReflectionHelpers.getField(service, "cameraManager");
        assertNotNull(after);
        assertTrue(before != after);
    }

    @Test
    public void closeReportsClosedAndStopsFrames() {
        SFCamera camera = startLegacyBehindCheck();
        Camera device = ReflectionHelpers.getField(camera, "camera");
        view.closeCamera();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.events.contains("closed"));
        // After closeCamera, the Robolectric camera is no longer previewing.
        assertTrue(!shadowOf(device).isPreviewing());
    }

    @Test
    public void releaseDuringTheErrorRestartPauseCrashesNothing() throws InterruptedException {
        // A temporary default handler catches any exception thrown on a background thread, and the
        // finally block restores the original handler.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            // The restart thread waits at the manager's lock until the release is done.
            synchronized (ReflectionHelpers.getField(service, "cameraManager")) {
                service.restartCameraOnError();
                service.releaseCamera();
            }
            // Gives the restart thread time to get the lock after it is freed and to run into any
            // crash.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The failure message is the crash itself, or "null" when there was none.
        assertNull(String.valueOf(crash.get()), crash.get());
    }
}
