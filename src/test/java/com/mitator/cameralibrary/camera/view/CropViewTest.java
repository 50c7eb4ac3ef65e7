package com.mitator.cameralibrary.camera.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.mitator.cameralibrary.ViewEvents;
import com.mitator.cameralibrary.bean.SFPoint;
import com.mitator.cameralibrary.service.SFCameraService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropViewTest {

    private Activity activity;
    private FrameLayout root;
    private SFCameraServicePreviewView view;
    private final ViewEvents events = new ViewEvents();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SFCameraService service = Robolectric.buildService(SFCameraService.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, SFCameraService.class), service.onBind(null));
        root = new FrameLayout(activity);
        activity.setContentView(root);
        view = new SFCameraServicePreviewView(activity);
        // Half the default 640x480 preview, so view pixels are doubled for the preview.
        root.addView(view, new FrameLayout.LayoutParams(320, 240));
        view.setCameraStatusListener(events);
    }

    private void add(View cropView) {
        root.addView(cropView, new FrameLayout.LayoutParams(320, 240));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Binding the service refreshes the camera parameters, which restores the crop views. */
    private void openViews() {
        view.generateAlgoImage();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void drag(View v, float fromX, float fromY, float toX, float toY) {
        touch(v, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(v, MotionEvent.ACTION_MOVE, toX, toY);
        touch(v, MotionEvent.ACTION_UP, toX, toY);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SFCameraPointCropView pointCropView() {
        SFCameraPointCropView cropView = new SFCameraPointCropView(activity);
        cropView.attachSharedPreferenceKey("camera_service_view");
        view.attachCameraCropView(cropView);
        add(cropView);
        return cropView;
    }

    @Test
    public void pointCropIsDraggedSavedAndRestoredInPreviewPixels() {
        SFCameraPointCropView cropView = pointCropView();
        openViews();
        // No saved frame: the default corners, right bottom at 309/324 and 456/486 of the view.
        assertEquals(2 * 320 * 309 / 324f, events.lastPoints.rightBottomPoint.x, 0.01);
        assertEquals(2 * 240 * 456 / 486f, events.lastPoints.rightBottomPoint.y, 0.01);

        // Disabled, as the app keeps it, the frame does not move.
        int reports = events.events.size();
        drag(cropView, 305, 225, 250, 200);
        assertEquals(reports, events.events.size());

        cropView.setEnable(true);
        drag(cropView, 305, 225, 250, 200);
        assertEquals(new SFPoint(500, 400), events.lastPoints.rightBottomPoint);

        // A new view under the same key, as on the next camera open, gets the saved frame back.
        root.removeView(cropView);
        events.lastPoints = null;
        pointCropView();
        view.notifyCameraParamChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new SFPoint(500, 400), events.lastPoints.rightBottomPoint);
    }

    @Test
    public void pointCropDrawsItsFrame() {
        SFCameraPointCropView cropView = pointCropView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        cropView.draw(canvas);
        // Four edges and four handles, the first handle at the inset left top corner.
        assertEquals(4, shadowOf(canvas).getLinePaintHistoryCount());
        assertEquals(4, shadowOf(canvas).getCirclePaintHistoryCount());
        assertEquals(15f, shadowOf(canvas).getDrawnCircle(0).centerX, 0f);
        assertEquals(Color.GRAY, shadowOf(canvas).getDrawnCircle(0).paint.getColor());
    }

    @Test
    public void rectCropIsReportedInPreviewPixelsSavedAndRestored() {
        SFCameraCropView cropView = new SFCameraCropView(activity);
        view.attachCameraCropView(cropView);
        add(cropView);
        openViews();
        // Nothing saved: the crop is inset 20 px in the view.
        assertEquals(new Rect(40, 40, 600, 440), events.lastRect);

        cropView.setEnable(true);
        // Dragging the right bottom corner up and left; the crop is saved on release and reported
        // when drawn.
        drag(cropView, 300, 220, 260, 200);
        cropView.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
        assertEquals(new Rect(40, 40, 520, 400), events.lastRect);

        root.removeView(cropView);
        SFCameraCropView reopened = new SFCameraCropView(activity);
        view.attachCameraCropView(reopened);
        add(reopened);
        events.lastRect = null;
        view.notifyCameraParamChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new Rect(40, 40, 520, 400), events.lastRect);
    }

    @Test
    public void rectCropKeepsItsMinimumWidthAndHeightApart() {
        SFCameraCropView cropView = new SFCameraCropView(activity);
        view.attachCameraCropView(cropView);
        add(cropView);
        openViews();
        cropView.setEnable(true);
        cropView.setMinSize(100, 200);
        try {
            // 250 wide is enough, 160 high is not: the corner stays where it was.
            drag(cropView, 300, 220, 270, 180);
            cropView.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
            assertEquals(new Rect(40, 40, 600, 440), events.lastRect);
        } finally {
            cropView.setMinSize(150, 150);
        }
    }

    @Test
    public void rectCropRefusedAsTooSmallKeepsItsSizeWhenMoved() {
        SFCameraCropView cropView = new SFCameraCropView(activity);
        view.attachCameraCropView(cropView);
        add(cropView);
        openViews();
        cropView.setEnable(true);
        // Below the 150 px minimum the corner stays; the crop is then moved from inside.
        drag(cropView, 300, 220, 160, 100);
        drag(cropView, 150, 120, 160, 130);
        cropView.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
        assertEquals(new Rect(60, 60, 620, 460), events.lastRect);
    }
}
