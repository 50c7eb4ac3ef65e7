/*
 * Draws a four-corner quadrilateral that the user can drag over the view, and stores its corners
 * in SharedPreferences as fractions of the view size. Corners are held in view pixels. onLayout
 * sizes four quadrant rectangles that confine each corner. onTouchEvent either drags one corner or
 * shifts the whole shape, and on ACTION_UP saveIfValid writes the fractions and reports the pixel
 * corners to the OnLocationListener. restoreFromSp and resetCropPoint turn stored or default
 * fractions back into pixels, so they rely on onLayout having set viewWidth and viewHeight;
 * attachSharedPreferenceKey must come before any save or read.
 */
package com.mitator.cameralibrary.camera.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mitator.cameralibrary.bean.SFCameraCropPoint;
import com.mitator.cameralibrary.bean.SFPoint;
import com.mitator.cameralibrary.config.SFCameraMethods;
import com.mitator.cameralibrary.utils.LogUtils;

public class SFCameraPointCropView extends View {

    /**
     * Radius of each drawn corner circle, and the margin a corner keeps inside its quadrant: every
     * bounds check tests the two opposite corners of a 30x30 square centred on the point.
     */
    private static final int TOUCH_OFFSET = 15;

    /**
     * Half-width of the square hit box around each corner, so a press up to 35 px away on each
     * axis grabs that corner.
     */
    private static final int TOUCH_RADIUS = 35;

    /**
     * touchState values: STATE_NO_TOUCH ignores moves, STATE_LINE_MOVE shifts all four corners
     * together, STATE_POINT_MOVE moves only the corner in hitHandle.
     */
    private static final int STATE_NO_TOUCH = 0xAA;

    private static final int STATE_LINE_MOVE = 0xBB;

    private static final int STATE_POINT_MOVE = 0xCC;

    /**
     * hitHandle values naming the corner grabbed on ACTION_DOWN; HIT_NONE means no corner was
     * within TOUCH_RADIUS.
     */
    private static final int HIT_LEFT_TOP = 0x11;

    private static final int HIT_LEFT_BOTTOM = 0x22;

    private static final int HIT_RIGHT_TOP = 0x33;

    private static final int HIT_RIGHT_BOTTOM = 0x44;

    private static final int HIT_NONE = 0x10;

    /**
     * Default corners as fractions of the view's width and height, scaled in resetCropPoint; on a
     * 648x972 view this left-top becomes (30, 60). These are static, so
     * resetCropPoint(SFCameraCropPoint) changes them for every instance in the process.
     */
    private static final SFPoint DEFAULT_LEFT_TOP = new SFPoint(15 / 324f, 30 / 486f);

    private static final SFPoint DEFAULT_LEFT_BOTTOM = new SFPoint(15 / 324f, 456 / 486f);

    private static final SFPoint DEFAULT_RIGHT_TOP = new SFPoint(309 / 324f, 30 / 486f);

    private static final SFPoint DEFAULT_RIGHT_BOTTOM = new SFPoint(309 / 324f, 456 / 486f);

    private Context context;

    private String sharedPreferenceKey;

    private SharedPreferences preferences;

    private Paint fillPaint;

    private Paint linePaint;

    private Paint borderPaint;

    private Paint guidePaint;

    private final Rect viewRect = new Rect();

    private final Rect leftTopRect = new Rect();

    private final Rect leftBottomRect = new Rect();

    private final Rect rightTopRect = new Rect();

    private final Rect rightBottomRect = new Rect();

    /**
     * Current corners in view pixels; onDraw draws them and the touch code changes them in place.
     */
    private final SFPoint cropLeftTop = new SFPoint();

    private final SFPoint cropLeftBottom = new SFPoint();

    private final SFPoint cropRightTop = new SFPoint();

    private final SFPoint cropRightBottom = new SFPoint();

    /**
     * Fallback corners as fractions, used by restoreCropPointsFromSp only when a stored string is
     * missing; if any of the four is null it resets to the defaults instead.
     */
    private SFPoint initLeftTop = null;

    private SFPoint initLeftBottom = null;

    private SFPoint initRightTop = null;

    private SFPoint initRightBottom = null;

    /**
     * Anchor of the current drag: set on ACTION_DOWN and advanced only after an accepted
     * whole-shape move, so a rejected move is measured again from the same anchor on the next
     * event.
     */
    private int lastTouchX;

    private int lastTouchY;

    /**
     * Latest ACTION_MOVE position, read by updateDraggedPoint.
     */
    private int touchX;

    private int touchY;

    private int touchState;

    private int hitHandle;

    private OnLocationListener locationListener;

    private int viewWidth = 0;

    private int viewHeight = 0;

    /**
     * Touches are ignored while false; initView starts the view disabled and grey.
     */
    private boolean enabled;

    /**
     * Callbacks from save and restore: locationPoints receives the corners in view pixels,
     * locationSaveFailed a message when a key, string or point check fails.
     */
    public interface OnLocationListener {

        void locationPoints(SFCameraCropPoint cameraCropPoints);

        void locationSaveFailed(String failedMessage);
    }

    public SFCameraPointCropView(Context context) {
        super(context);
        initView(context);
    }

    public SFCameraPointCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SFCameraPointCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Prefix for the four preference keys, which append "lt", "rt", "lb" and "rb"; an empty prefix
     * makes getCurrentSavedPoints throw and saveIfValid report a failure.
     */
    public void attachSharedPreferenceKey(String key) {
        this.sharedPreferenceKey = key;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        //告诉父布局view不要拦截触摸事件
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Reads the saved corners as the fractions saveCropPoints wrote, not pixels. Unlike
     * restoreCropPointsFromSp it throws only when all four points are invalid, so a mix of valid
     * and invalid points is returned to the caller.
     */
    public SFCameraCropPoint getCurrentSavedPoints() {
        if (TextUtils.isEmpty(sharedPreferenceKey)) {
            SFCameraMethods.printLogI("get save points failed sp key is empty");
            throw new RuntimeException("请先调用attachSharedPreferenceKey进行关联");
        }
        //原始坐标点
        String ltStr = preferences.getString(sharedPreferenceKey + "lt", "");
        String rtStr = preferences.getString(sharedPreferenceKey + "rt", "");
        String lbStr = preferences.getString(sharedPreferenceKey + "lb", "");
        String rbStr = preferences.getString(sharedPreferenceKey + "rb", "");
        if (TextUtils.isEmpty(ltStr) || TextUtils.isEmpty(lbStr) || TextUtils.isEmpty(rtStr) || TextUtils.isEmpty(rbStr)) {
            SFCameraMethods.printLogI("get save points from sp failed 1 lt:" + ltStr + ", rt:" + rtStr + ", lb:" + lbStr + ", rb:" + rbStr);
            throw new RuntimeException("坐标点读取为空");
        }
        //转换为比例坐标点
        SFPoint ltCameraPoint = SFPoint.convertFromString(ltStr);
        SFPoint lbCameraPoint = SFPoint.convertFromString(lbStr);
        SFPoint rtCameraPoint = SFPoint.convertFromString(rtStr);
        SFPoint rbCameraPoint = SFPoint.convertFromString(rbStr);
        //如果都是无效的坐标
        if (SFPoint.isInvalid(ltCameraPoint)
                && SFPoint.isInvalid(lbCameraPoint)
                && SFPoint.isInvalid(rtCameraPoint)
                && SFPoint.isInvalid(rbCameraPoint)) {
            SFCameraMethods.printLogI("【Exception】restore crop point from sp failed 3 lt:" + ltStr + ", rt:"
                    + rtStr + ", lb:" + lbStr + ", rb:" + rbStr + ", do reset");
            throw new RuntimeException("坐标点无效");
        }
        SFCameraCropPoint cameraCropPoint = new SFCameraCropPoint();
        cameraCropPoint.leftTopPoint = ltCameraPoint;
        cameraCropPoint.leftBottomPoint = lbCameraPoint;
        cameraCropPoint.rightTopPoint = rtCameraPoint;
        cameraCropPoint.rightBottomPoint = rbCameraPoint;
        return cameraCropPoint;
    }

    public CharSequence getSharedPreferenceKey() {
        return sharedPreferenceKey;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制点之间的线条
        canvas.drawLine(cropLeftTop.x, cropLeftTop.y, cropRightTop.x, cropRightTop.y, linePaint);
        canvas.drawLine(cropLeftTop.x, cropLeftTop.y, cropLeftBottom.x, cropLeftBottom.y, linePaint);
        canvas.drawLine(cropRightTop.x, cropRightTop.y, cropRightBottom.x, cropRightBottom.y, linePaint);
        canvas.drawLine(cropLeftBottom.x, cropLeftBottom.y, cropRightBottom.x, cropRightBottom.y, linePaint);
        //绘制点
        canvas.drawCircle(cropLeftTop.x, cropLeftTop.y, TOUCH_OFFSET, fillPaint);
        canvas.drawCircle(cropRightTop.x, cropRightTop.y, TOUCH_OFFSET, fillPaint);
        canvas.drawCircle(cropLeftBottom.x, cropLeftBottom.y, TOUCH_OFFSET, fillPaint);
        canvas.drawCircle(cropRightBottom.x, cropRightBottom.y, TOUCH_OFFSET, fillPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Splits the view into quadrants, each pushed TOUCH_OFFSET past the outer edges. On a
        // 600x800 view leftTopRect is (-15,-15,300,400); since Rect.contains excludes the right
        // and bottom edges, the left-top corner's x must satisfy x-15 >= -15 and x+15 < 300, that
        // is 0..284.
        viewWidth = right - left;
        viewHeight = bottom - top;
        leftTopRect.set(-TOUCH_OFFSET, -TOUCH_OFFSET, viewWidth / 2, viewHeight / 2);
        leftBottomRect.set(-TOUCH_OFFSET, viewHeight / 2, viewWidth / 2, viewHeight + TOUCH_OFFSET);
        rightTopRect.set(viewWidth / 2, -TOUCH_OFFSET, viewWidth + TOUCH_OFFSET, viewHeight / 2);
        rightBottomRect.set(viewWidth / 2, viewHeight / 2, viewWidth + TOUCH_OFFSET, viewHeight + TOUCH_OFFSET);
        viewRect.set(0, 0, viewWidth, viewHeight);
        SFCameraMethods.printLogI("crop point view layout viewWidth:" + viewWidth + ", viewHeight:" + viewHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled lets the event go to other handlers; the true at the end
        // keeps this view receiving the rest of the gesture.
        if (!enabled) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = (int) event.getX();
                lastTouchY = (int) event.getY();
                //四个角点触摸判断
                hitHandle = HIT_NONE;
                if (Math.abs(cropLeftTop.x - lastTouchX) <= TOUCH_RADIUS && Math.abs(lastTouchY - cropLeftTop.y) <= TOUCH_RADIUS) {
                    hitHandle = HIT_LEFT_TOP;
                } else if (Math.abs(cropRightTop.x - lastTouchX) <= TOUCH_RADIUS && Math.abs(lastTouchY - cropRightTop.y) <= TOUCH_RADIUS) {
                    hitHandle = HIT_RIGHT_TOP;
                } else if (Math.abs(cropLeftBottom.x - lastTouchX) <= TOUCH_RADIUS && Math.abs(lastTouchY - cropLeftBottom.y) <= TOUCH_RADIUS) {
                    hitHandle = HIT_LEFT_BOTTOM;
                } else if (Math.abs(cropRightBottom.x - lastTouchX) <= TOUCH_RADIUS && Math.abs(lastTouchY - cropRightBottom.y) <= TOUCH_RADIUS) {
                    hitHandle = HIT_RIGHT_BOTTOM;
                }
                if (hitHandle != HIT_NONE) {
                    touchState = STATE_POINT_MOVE;
                    fillPaint.setColor(Color.GREEN);
                    linePaint.setColor(Color.GREEN);
                } else {
                    // Tests whether the press is strictly inside the quadrilateral by taking the
                    // cross product of each edge, walked LT, RT, RB, LB, with the vector to the
                    // touch. For a square LT(0,0), RT(10,0), RB(10,10), LB(0,10) and a touch at
                    // (5,5), each of d1..d4 is 50. All four having one sign means inside for
                    // either winding; a zero, a touch on an edge, counts as outside.
                    boolean isTouchCrop = false;
                    float pointX1 = cropLeftTop.x;
                    float pointY1 = cropLeftTop.y;
                    float pointX2 = cropRightTop.x;
                    float pointY2 = cropRightTop.y;
                    float pointX4 = cropRightBottom.x;
                    float pointY4 = cropRightBottom.y;
                    float pointX3 = cropLeftBottom.x;
                    float pointY3 = cropLeftBottom.y;
                    float d1 = (pointX2 - pointX1) * (lastTouchY - pointY1) - (pointY2 - pointY1) * (lastTouchX - pointX1);
                    float d2 = (pointX4 - pointX2) * (lastTouchY - pointY2) - (pointY4 - pointY2) * (lastTouchX - pointX2);
                    float d3 = (pointX3 - pointX4) * (lastTouchY - pointY4) - (pointY3 - pointY4) * (lastTouchX - pointX4);
                    float d4 = (pointX1 - pointX3) * (lastTouchY - pointY3) - (pointY1 - pointY3) * (lastTouchX - pointX3);
                    if ((d1 > 0 && d2 > 0 && d3 > 0 && d4 > 0) || (d1 < 0 && d2 < 0 && d3 < 0 && d4 < 0)) {
                        isTouchCrop = true;
                    }
                    if (isTouchCrop) {
                        touchState = STATE_LINE_MOVE;
                        fillPaint.setColor(Color.GREEN);
                        linePaint.setColor(Color.GREEN);
                    } else {
                        // A press outside both the handles and the shape leaves the colours as
                        // they are and makes later moves no-ops.
                        touchState = STATE_NO_TOUCH;
                    }
                }
                postInvalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                if (touchState == STATE_LINE_MOVE) {
                    //移动矩形框
                    int offsetX = touchX - lastTouchX;
                    int offsetY = touchY - lastTouchY;
                    // The whole shape moves only if every corner, shifted, still keeps its 15 px
                    // square inside its own quadrant; otherwise no corner moves and the paints
                    // turn red.
                    if (leftTopRect.contains((int) cropLeftTop.x + offsetX - TOUCH_OFFSET, (int) cropLeftTop.y + offsetY - TOUCH_OFFSET)
                            && leftTopRect.contains((int) cropLeftTop.x + offsetX + TOUCH_OFFSET, (int) cropLeftTop.y + offsetY + TOUCH_OFFSET)
                            && leftBottomRect.contains((int) cropLeftBottom.x + offsetX - TOUCH_OFFSET, (int) cropLeftBottom.y + offsetY + TOUCH_OFFSET)
                            && leftBottomRect.contains((int) cropLeftBottom.x + offsetX + TOUCH_OFFSET, (int) cropLeftBottom.y + offsetY - TOUCH_OFFSET)
                            && rightTopRect.contains((int) cropRightTop.x + offsetX + TOUCH_OFFSET, (int) cropRightTop.y + offsetY - TOUCH_OFFSET)
                            && rightTopRect.contains((int) cropRightTop.x + offsetX - TOUCH_OFFSET, (int) cropRightTop.y + offsetY + TOUCH_OFFSET)
                            && rightBottomRect.contains((int) cropRightBottom.x + offsetX + TOUCH_OFFSET, (int) cropRightBottom.y + offsetY + TOUCH_OFFSET)
                            && rightBottomRect.contains((int) cropRightBottom.x + offsetX - TOUCH_OFFSET, (int) cropRightBottom.y + offsetY - TOUCH_OFFSET)) {
                        cropLeftTop.x += offsetX;
                        cropLeftTop.y += offsetY;
                        cropRightTop.x += offsetX;
                        cropRightTop.y += offsetY;
                        cropLeftBottom.x += offsetX;
                        cropLeftBottom.y += offsetY;
                        cropRightBottom.x += offsetX;
                        cropRightBottom.y += offsetY;
                        lastTouchX = touchX;
                        lastTouchY = touchY;
                        fillPaint.setColor(Color.GREEN);
                        linePaint.setColor(Color.GREEN);
                    } else {
                        fillPaint.setColor(Color.RED);
                        linePaint.setColor(Color.RED);
                    }
                    postInvalidate();
                } else if (touchState == STATE_POINT_MOVE) {
                    // A dragged corner jumps straight to the finger position, not by a delta, so
                    // the first move can snap it up to TOUCH_RADIUS px.
                    if (updateDraggedPoint()) {
                        fillPaint.setColor(Color.GREEN);
                        linePaint.setColor(Color.GREEN);
                    } else {
                        fillPaint.setColor(Color.RED);
                        linePaint.setColor(Color.RED);
                    }
                    postInvalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                //对合法性进行判断后保存
                fillPaint.setColor(Color.BLUE);
                linePaint.setColor(Color.BLUE);
                saveIfValid();
                postInvalidate();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Expects fractions of the view size, as resetCropPoint() multiplies them by the view size. It
     * throws only when all four points are invalid, then overwrites the static defaults and
     * schedules a reset that also saves and notifies.
     */
    public void resetCropPoint(SFCameraCropPoint cameraCropPoint) {
        if (cameraCropPoint == null) {
            throw new RuntimeException("输入参数为空");
        }
        SFPoint ltCameraPoint = cameraCropPoint.leftTopPoint;
        SFPoint rtCameraPoint = cameraCropPoint.rightTopPoint;
        SFPoint lbCameraPoint = cameraCropPoint.leftBottomPoint;
        SFPoint rbCameraPoint = cameraCropPoint.rightBottomPoint;
        if (SFPoint.isInvalid(ltCameraPoint)
                && SFPoint.isInvalid(rtCameraPoint)
                && SFPoint.isInvalid(lbCameraPoint)
                && SFPoint.isInvalid(rbCameraPoint)) {
            SFCameraMethods.printLogI("【Exception】reset crop point from sp failed 3 lt:" + ltCameraPoint + ", rt:"
                    + rtCameraPoint + ", lb:" + lbCameraPoint + ", rb:" + rbCameraPoint);
            throw new RuntimeException("重置坐标点无效");
        }
        // SFPoint.set writes into the shared default objects, so later no-argument resets on any
        // instance use these values.
        DEFAULT_LEFT_TOP.set(ltCameraPoint);
        DEFAULT_LEFT_BOTTOM.set(lbCameraPoint);
        DEFAULT_RIGHT_TOP.set(rtCameraPoint);
        DEFAULT_RIGHT_BOTTOM.set(rbCameraPoint);
        resetCropPoint();
    }

    /**
     * Posting runs the restore from the view's message queue. The scaling uses viewWidth and
     * viewHeight, which stay 0 until onLayout runs.
     */
    public void restoreFromSp() {
        post(new Runnable() {
            @Override
            public void run() {
                // A true result notifies with the new pixel corners; false reports a read failure,
                // even in the all-zero case where a reset was also scheduled.
                if (restoreCropPointsFromSp(SFCameraPointCropView.this)) {
                    notifyLocationPoints();
                } else {
                    locationListener.locationSaveFailed("绘制框读取失败");
                }
                postInvalidate();
            }
        });
    }

    /**
     * Besides gating touches, this sets the idle colours: blue when enabled, grey when disabled.
     */
    public void setEnable(boolean enable) {
        this.enabled = enable;
        if (enabled) {
            fillPaint.setColor(Color.BLUE);
            linePaint.setColor(Color.BLUE);
        } else {
            fillPaint.setColor(Color.GRAY);
            linePaint.setColor(Color.GRAY);
        }
        postInvalidate();
    }

    /**
     * Fractions of the view size, used as the fallback that restoreCropPointsFromSp scales and
     * then saves when nothing is stored yet.
     */
    public void setInitPoints(SFPoint initLeftTop,
                              SFPoint initRightTop,
                              SFPoint initLeftBottom,
                              SFPoint initRightBottom) {
        this.initLeftTop = initLeftTop;
        this.initRightTop = initRightTop;
        this.initLeftBottom = initLeftBottom;
        this.initRightBottom = initRightBottom;
    }

    public void setOnLocationListener(OnLocationListener listener) {
        this.locationListener = listener;
    }

    /**
     * Loads stored fractions into the pixel corners. It returns false for an empty key, for any
     * invalid parsed point, or when all four are invalid-or-zero, the last case also scheduling a
     * default reset. It returns true after a successful load, and also when strings are missing
     * and no full set of init points exists, in which case the posted reset sets the corners
     * later.
     */
    static boolean restoreCropPointsFromSp(SFCameraPointCropView pointCropView) {
        if (TextUtils.isEmpty(pointCropView.sharedPreferenceKey)) {
            SFCameraMethods.printLogI("restore crop point from sp failed sp key is empty");
            return false;
        }
        //原始坐标点
        String ltStr = pointCropView.preferences.getString(pointCropView.sharedPreferenceKey + "lt", "");
        String rtStr = pointCropView.preferences.getString(pointCropView.sharedPreferenceKey + "rt", "");
        String lbStr = pointCropView.preferences.getString(pointCropView.sharedPreferenceKey + "lb", "");
        String rbStr = pointCropView.preferences.getString(pointCropView.sharedPreferenceKey + "rb", "");
        boolean isUseDefault = false;
        if (TextUtils.isEmpty(ltStr) || TextUtils.isEmpty(lbStr) || TextUtils.isEmpty(rtStr) || TextUtils.isEmpty(rbStr)) {
            SFCameraMethods.printLogI("restore crop point from sp failed 1 lt:" + ltStr + ", rt:" + rtStr + ", lb:" + lbStr + ", rb:" + rbStr);
            if (pointCropView.initLeftTop == null || pointCropView.initLeftBottom == null
                    || pointCropView.initRightTop == null || pointCropView.initRightBottom == null) {
                //重置为默认点
                SFCameraMethods.printLogI("restore crop point default is null, do reset");
                pointCropView.resetCropPoint();
                return true;
            }
            SFCameraMethods.printLogI("restore crop point use default");
            isUseDefault = true;
            // With all four init points present, these are parsed like stored strings, and
            // isUseDefault makes the method save the result so the next restore finds stored
            // values.
            ltStr = SFPoint.convertToString(pointCropView.initLeftTop);
            lbStr = SFPoint.convertToString(pointCropView.initLeftBottom);
            rtStr = SFPoint.convertToString(pointCropView.initRightTop);
            rbStr = SFPoint.convertToString(pointCropView.initRightBottom);
        }
        //转换为比例坐标点
        SFPoint ltCameraPoint = SFPoint.convertFromString(ltStr);
        SFPoint lbCameraPoint = SFPoint.convertFromString(lbStr);
        SFPoint rtCameraPoint = SFPoint.convertFromString(rtStr);
        SFPoint rbCameraPoint = SFPoint.convertFromString(rbStr);
        //如果存在无效的坐标
        if (SFPoint.isInvalid(ltCameraPoint)
                || SFPoint.isInvalid(lbCameraPoint)
                || SFPoint.isInvalid(rtCameraPoint)
                || SFPoint.isInvalid(rbCameraPoint)) {
            SFCameraMethods.printLogI("【Exception】restore crop point from sp failed 2 lt:" + ltStr + ", rt:"
                    + rtStr + ", lb:" + lbStr + ", rb:" + rbStr);
            return false;
        }
        //如果都是空数据，重置默认值
        if (SFPoint.isInvalidOrZero(ltCameraPoint)
                && SFPoint.isInvalidOrZero(lbCameraPoint)
                && SFPoint.isInvalidOrZero(rtCameraPoint)
                && SFPoint.isInvalidOrZero(rbCameraPoint)) {
            SFCameraMethods.printLogI("【Exception】restore crop point from sp failed 3 lt:" + ltStr + ", rt:"
                    + rtStr + ", lb:" + lbStr + ", rb:" + rbStr + ", do reset");
            pointCropView.resetCropPoint();
            return false;
        }
        //转换为View坐标点
        ltCameraPoint.x *= pointCropView.viewWidth;
        ltCameraPoint.y *= pointCropView.viewHeight;
        lbCameraPoint.x *= pointCropView.viewWidth;
        lbCameraPoint.y *= pointCropView.viewHeight;
        rtCameraPoint.x *= pointCropView.viewWidth;
        rtCameraPoint.y *= pointCropView.viewHeight;
        rbCameraPoint.x *= pointCropView.viewWidth;
        rbCameraPoint.y *= pointCropView.viewHeight;
        //设置坐标值
        pointCropView.cropLeftTop.set(ltCameraPoint);
        pointCropView.cropLeftBottom.set(lbCameraPoint);
        pointCropView.cropRightTop.set(rtCameraPoint);
        pointCropView.cropRightBottom.set(rbCameraPoint);
        SFCameraMethods.printLogI("restore crop point from sp lt:" + pointCropView.cropLeftTop
                + ", rt:" + pointCropView.cropRightTop + ", lb:" + pointCropView.cropLeftBottom
                + ", rb:" + pointCropView.cropRightBottom + ", width:" + pointCropView.viewWidth + ", height:"
                + pointCropView.viewHeight);
        // Only the fallback path writes back; points that came from preferences are already
        // stored.
        if (isUseDefault) {
            pointCropView.saveCropPoints();
        }
        return true;
    }

    /**
     * Inverse of the restore scaling: x = 30 on a 600-wide view is stored as the string of 0.05.
     * All four keys go in one editor and apply(), which writes to disk asynchronously.
     */
    private void saveCropPoints() {
        // 点坐标转换为比例值
        SFPoint ltPreferPoint = new SFPoint(cropLeftTop.x / viewWidth, cropLeftTop.y / viewHeight);
        SFPoint lbPreferPoint = new SFPoint(cropLeftBottom.x / viewWidth, cropLeftBottom.y / viewHeight);
        SFPoint rtPreferPoint = new SFPoint(cropRightTop.x / viewWidth, cropRightTop.y / viewHeight);
        SFPoint rbPreferPoint = new SFPoint(cropRightBottom.x / viewWidth, cropRightBottom.y / viewHeight);
        String ltStr = SFPoint.convertToString(ltPreferPoint);
        String lbStr = SFPoint.convertToString(lbPreferPoint);
        String rtStr = SFPoint.convertToString(rtPreferPoint);
        String rbStr = SFPoint.convertToString(rbPreferPoint);
        // An empty string from SFPoint.convertToString aborts the save before any key is written,
        // so stored points are never replaced with only some of the four.
        if (TextUtils.isEmpty(ltStr) || TextUtils.isEmpty(lbStr) || TextUtils.isEmpty(rtStr) || TextUtils.isEmpty(rbStr)) {
            locationListener.locationSaveFailed("绘制框无效(save-empty)");
            return;
        }
        preferences.edit().putString(sharedPreferenceKey + "lt", ltStr)
                .putString(sharedPreferenceKey + "rt", rtStr)
                .putString(sharedPreferenceKey + "rb", rbStr)
                .putString(sharedPreferenceKey + "lb", lbStr)
                .apply();
        SFCameraMethods.printLogI("camera point do save crop lt:" + ltStr + ", rt:"
                + rtStr + ", lb:" + lbStr + ", rb:" + rbStr);
    }

    /**
     * Reports the corners in view pixels, each passed as a new SFPoint built from the field;
     * without a listener nothing happens.
     */
    private void notifyLocationPoints() {
        if (locationListener != null) {
            SFCameraCropPoint cameraCropPoints = new SFCameraCropPoint(new SFPoint(cropLeftTop),
                    new SFPoint(cropLeftBottom), new SFPoint(cropRightTop), new SFPoint(cropRightBottom));
            locationListener.locationPoints(cameraCropPoints);
        }
    }

    /**
     * Moves the grabbed corner to touchX/touchY if its 15 px square stays inside that corner's
     * quadrant. The two tested squares' corners differ per case but always lie on one diagonal. It
     * returns false, leaving the corner where it was, when the bounds fail or hitHandle is
     * HIT_NONE.
     */
    private boolean updateDraggedPoint() {
        switch (hitHandle) {
            case HIT_LEFT_TOP:
                //left top point do move
                if (leftTopRect.contains(touchX - TOUCH_OFFSET, touchY - TOUCH_OFFSET) &&
                        leftTopRect.contains(touchX + TOUCH_OFFSET, touchY + TOUCH_OFFSET)) {
                    cropLeftTop.x = touchX;
                    cropLeftTop.y = touchY;
                    return true;
                }
                return false;
            case HIT_LEFT_BOTTOM:
                //left bottom point do move
                if (leftBottomRect.contains(touchX - TOUCH_OFFSET, touchY + TOUCH_OFFSET) &&
                        leftBottomRect.contains(touchX + TOUCH_OFFSET, touchY - TOUCH_OFFSET)) {
                    cropLeftBottom.x = touchX;
                    cropLeftBottom.y = touchY;
                    return true;
                }
                return false;
            case HIT_RIGHT_TOP:
                //right top point do move
                if (rightTopRect.contains(touchX + TOUCH_OFFSET, touchY - TOUCH_OFFSET) &&
                        rightTopRect.contains(touchX - TOUCH_OFFSET, touchY + TOUCH_OFFSET)) {
                    cropRightTop.x = touchX;
                    cropRightTop.y = touchY;
                    return true;
                }
                return false;
            case HIT_RIGHT_BOTTOM:
                //right bottom point do move
                if (rightBottomRect.contains(touchX + TOUCH_OFFSET, touchY + TOUCH_OFFSET) &&
                        rightBottomRect.contains(touchX - TOUCH_OFFSET, touchY - TOUCH_OFFSET)) {
                    cropRightBottom.x = touchX;
                    cropRightBottom.y = touchY;
                    return true;
                }
                return false;
            default:
                break;
        }
        return false;
    }

    /**
     * Runs on each lift and after each reset: checks the key first, then that no corner is
     * invalid, and only then saves the fractions and notifies with pixels.
     */
    private void saveIfValid() {
        if (TextUtils.isEmpty(sharedPreferenceKey)) {
            locationListener.locationSaveFailed("保存key为空");
        } else if (SFPoint.isInvalid(cropLeftTop) || SFPoint.isInvalid(cropLeftBottom)
                || SFPoint.isInvalid(cropRightTop) || SFPoint.isInvalid(cropRightBottom)) {
            LogUtils.print("sf camera point crop, save to sp, invalid");
            locationListener.locationSaveFailed("绘制框无效(invalid)");
        } else {
            saveCropPoints();
            notifyLocationPoints();
        }
    }

    private void initView(Context context) {
        this.context = context;
        // All instances share this preferences file, so different views are kept apart only by
        // their attached key prefixes.
        preferences = context.getSharedPreferences("sp_point_cropview", Context.MODE_PRIVATE);
        touchX = 0;
        touchY = 0;
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStrokeWidth(3);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(4);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStrokeWidth(6);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.YELLOW);
        guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guidePaint.setStrokeWidth(2);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(Color.RED);
        // Puts the corners 15 px inside the view's corners using viewWidth and viewHeight at the
        // time the runnable runs, both 0 before onLayout.
        post(new Runnable() {
            @Override
            public void run() {
                cropLeftTop.set(TOUCH_OFFSET, TOUCH_OFFSET);
                cropLeftBottom.set(TOUCH_OFFSET, viewHeight - TOUCH_OFFSET);
                cropRightTop.set(viewWidth - TOUCH_OFFSET, TOUCH_OFFSET);
                cropRightBottom.set(viewWidth - TOUCH_OFFSET, viewHeight - TOUCH_OFFSET);
            }
        });
        // Starting disabled makes the view ignore touches and draw grey until setEnable(true).
        setEnable(false);
    }

    /**
     * Posted so it runs from the message queue. It scales the static default fractions by the
     * current view size, then goes through saveIfValid, so a reset is also stored and reported to
     * the listener.
     */
    public void resetCropPoint() {
        post(new Runnable() {
            @Override
            public void run() {
                LogUtils.print("sf camera point, reset point");
                cropLeftTop.set(DEFAULT_LEFT_TOP.x * viewWidth, DEFAULT_LEFT_TOP.y * viewHeight);
                cropLeftBottom.set(DEFAULT_LEFT_BOTTOM.x * viewWidth, DEFAULT_LEFT_BOTTOM.y * viewHeight);
                cropRightTop.set(DEFAULT_RIGHT_TOP.x * viewWidth, DEFAULT_RIGHT_TOP.y * viewHeight);
                cropRightBottom.set(DEFAULT_RIGHT_BOTTOM.x * viewWidth, DEFAULT_RIGHT_BOTTOM.y * viewHeight);
                saveIfValid();
            }
        });
    }

}
