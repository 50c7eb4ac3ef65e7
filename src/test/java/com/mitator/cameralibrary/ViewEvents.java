/*
 * Records camera view callbacks as short tags in the events list, with the message appended for
 * error and failure callbacks, so tests can assert the order of calls. Crop updates also keep the
 * last rectangle or crop point for inspection.
 */
package com.mitator.cameralibrary;

import android.graphics.Rect;

import com.mitator.cameralibrary.bean.SFCameraCropPoint;
import com.mitator.cameralibrary.camera.listener.SFCameraViewListener;

import java.util.ArrayList;
import java.util.List;

/** Records what a camera view reports, one line per call. */
public class ViewEvents implements SFCameraViewListener {
    public final List<String> events = new ArrayList<>();
    public SFCameraCropPoint lastPoints;
    public Rect lastRect;

    @Override public void onOpenSuccess() { events.add("opened"); }
    @Override public void onCloseSuccess() { events.add("closed"); }
    @Override public void onOpenFailed(String msg) { events.add("failed " + msg); }
    @Override public void onCameraError(String msg) { events.add("error " + msg); }
    @Override public void onCropRectError(String msg) { events.add("crop error " + msg); }
    /**
     * The Rect is copied, so later changes by the caller to the passed Rect do not alter lastRect.
     */
    @Override public void onCropRectUpdate(Rect rect) { lastRect = new Rect(rect); events.add("rect"); }
    /**
     * The crop point is kept by reference, not copied.
     */
    @Override public void onCropRectUpdate(SFCameraCropPoint cropPoint) { lastPoints = cropPoint; events.add("points"); }
}
