/*
 * Draws a crop rectangle over the view that the user can drag or resize by its corners, and keeps
 * it in SharedPreferences as fractions of the view size. onLayout records the view size, which
 * both saving and restoring scale by. A touch-down picks a corner, the inside or the outside,
 * moves then drag or resize the rectangle, and touch-up saves it. Saving happens only if the
 * rectangle lies inside the border rectangle; otherwise the last saved rectangle is reloaded. The
 * location listener receives the rectangle on every draw and after setSize or a successful
 * restoreFromSp.
 */
package com.mitator.cameralibrary.camera.view;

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

import com.mitator.cameralibrary.config.SFCameraMethods;

/**
 * 相机裁剪框
 */
public class SFCameraCropView extends View {
    private Paint borderPaint;
    private Paint cornerPaint;
    /**
     * Holds one of the TouchState constants. It is set on touch-down and can change during moves
     * between the resize and minimum-size states.
     */
    private int touchState;
    private int viewWidth;
    private int viewHeight;
    private Rect border; // 裁剪边框

    private int activeHandle; // 选中的裁切框角
    /**
     * Drag origin: each move is measured from lastX/lastY, which are then set to the new point.
     */
    private int lastX;
    private int lastY;
    /**
     * Latest move position, read by adjustToBorder and copied into lastX/lastY by setSize.
     */
    private int touchX;
    private int touchY;

    /**
     * Static, so setMinSize on one view changes the limit for every crop view. isLargeEnough needs
     * both sides strictly larger than these values.
     */
    private static int minWidth = 150;
    private static int minHeight = 150;

    // 当前裁剪的左上、右下坐标
    private int cropLeft;
    private int cropTop;
    private int cropRight;
    private int cropBottom;

    /**
     * While false, onTouchEvent returns false and the rectangle cannot be changed.
     */
    private boolean enabled;
    private Context context;

    private SharedPreferences prefs;
    /**
     * No saving or restoring happens until attachSharedPreferenceKey sets this key.
     */
    private String sharedPreferenceKey;
    private String borderKey;
    /**
     * Current rectangle width and height. Drags and moveCropTo rebuild the right and bottom edges
     * from these values, so they have to match the rectangle.
     */
    private int coverWidth = 320;
    private int coverHeight = 320;

    /**
     * Receives a new Rect on each draw, after setSize, and after a restoreFromSp that passes its
     * checks.
     */
    private OnLocationListener locationListener;


    public SFCameraCropView(Context context) {
        super(context);
        initView(context);
    }

    public SFCameraCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SFCameraCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Default rectangle runs from (50,50) to (370,370). The view starts disabled, in grey, and
     * ignores touches until setEnable(true).
     */
    private void initView(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("sp_cropview", Context.MODE_PRIVATE);
        this.cropLeft = 50;
        this.cropTop = 50;
        this.cropRight = this.cropLeft + coverWidth;
        this.cropBottom = this.cropTop + coverHeight;
        this.touchX = 0;
        this.touchY = 0;
        // Built with the minimum sizes current at construction time, so the default border is
        // (20,20)-(150,150), which does not contain the default rectangle.
        border = new Rect(20, 20, minWidth, minHeight);

        borderPaint = new Paint();
        borderPaint.setStrokeWidth(3);
        borderPaint.setStyle(Paint.Style.STROKE);

        cornerPaint = new Paint();
        cornerPaint.setStrokeWidth(10);
        cornerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        setEnable(false);
    }

    /**
     * Returns false when no key is set, nothing is stored, or the stored value does not have four
     * space-separated parts. A non-numeric part makes Float.parseFloat throw. The stored height is
     * never read: the height always follows the view's aspect ratio.
     */
    private boolean restoreCropPointFromSp() {
        if (TextUtils.isEmpty(sharedPreferenceKey)) {
            return false;
        }
        String rect = prefs.getString(sharedPreferenceKey, "");
        SFCameraMethods.printLogPrivate("crop image view restoreCropPointFromSp :" + rect);
        if (TextUtils.isEmpty(rect)) {
            return false;
        }
        String[] arr = rect.split(" ");
        if (arr.length != 4) {
            return false;
        }
        float startX = Float.parseFloat(arr[0]);
        float startY = Float.parseFloat(arr[1]);
        float endX = Float.parseFloat(arr[2]);
        float endY = Float.parseFloat(arr[3]);
        // A first value above 1 is read as pixel coordinates, with the third value as the right
        // edge. A value of 1 or less is read as the fractions that saveCropPointToSp writes.
        if(startX>1f) {
            cropLeft = (int) startX;
            cropTop = (int) startY;
            float w = endX-startX;
            float h = endY-startY;
            float preW = viewWidth;
            float preH = viewHeight;
            coverWidth = (int) (w);
            // Example: a 1000x500 view with a 300-pixel width gives coverHeight = 500/1000*300 =
            // 150. Before the first layout the view width is 0 and this ends up as 0.
            coverHeight = (int) (preH/preW*coverWidth);

            SFCameraMethods.printLogPrivate("crop image view restoreCropPointFromSp startX:"+cropLeft+", startY:"+cropTop+", w:"+w/preW+", h:"+h/preH+", coverWidth:"+coverWidth+", coverHeight:"+coverHeight);
        } else {
            // Example: view 1000x500 and stored "0.1 0.2 0.3 0.4" give left 100, top 100, width
            // 300, height 150, and so a rectangle from (100,100) to (400,250).
            cropLeft = (int) (startX * viewWidth);
            cropTop = (int) (startY * viewHeight);
            coverWidth = (int) (endX * viewWidth);
            coverHeight = (int) (viewHeight / (float) viewWidth * coverWidth);
        }
        cropRight = cropLeft + coverWidth;
        cropBottom = cropTop + coverHeight;
        return true;
    }

    /**
     * Writes nothing without a key. A rectangle that is inverted or not inside the border is
     * replaced by the last saved one.
     */
    private void saveCropPointToSp() {
        Rect cropRect;
        SFCameraMethods.printLogPrivate("crop image view saveCropPointToSp :");
        if (TextUtils.isEmpty(sharedPreferenceKey)) {
            return;
        }
        //非法恢复
        if (cropLeft > cropRight || cropTop > cropBottom) {
            // Reloads the last saved rectangle instead of writing the inverted one.
            restoreCropPointFromSp();
            return;
        }
        cropRect = new Rect(cropLeft, cropTop, cropRight, cropBottom);
        // Rect.contains lets edges touch, so a rectangle flush with the border is still saved.
        if (border.contains(cropRect)) {
            StringBuilder rect = new StringBuilder();
            // Written as left and top fractions followed by width and height fractions, which is
            // the format the fraction branch of restoreCropPointFromSp reads.
            rect.append(cropLeft / (float) (viewWidth) + " ");
            rect.append(cropTop / (float) (viewHeight) + " ");
            rect.append((cropRight - cropLeft) / (float) (viewWidth) + " ");
            rect.append((cropBottom - cropTop) / (float) (viewHeight));
            prefs.edit().putString(sharedPreferenceKey, rect.toString()).apply();
            SFCameraMethods.printLogPrivate("crop image view saveCropPointToSp cropRect:" + rect.toString());
        } else {
            restoreCropPointFromSp();
            SFCameraMethods.printLogPrivate("crop image view saveCropPointToSp restoreCropPointFromSp");
        }
    }

    /**
     * The border is stored under the same key with the suffix "border", so one key stores both
     * rectangles.
     */
    public void attachSharedPreferenceKey(String key) {
        this.sharedPreferenceKey = key;
        this.borderKey = key + "border";
    }

    public String getSharedPreferenceKey() {
        return this.sharedPreferenceKey;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Called on every redraw, so the listener can receive the same rectangle many times.
        if (locationListener != null) {
            locationListener.locationRect(new Rect(cropLeft, cropTop, cropRight, cropBottom));
        }
        // 裁剪边框
        canvas.drawRect(cropLeft, cropTop, cropRight, cropBottom, borderPaint);

        // 左上
        canvas.drawLine(cropLeft - 10, cropTop, cropLeft + 30, cropTop, cornerPaint);
        canvas.drawLine(cropLeft, cropTop + 30, cropLeft, cropTop - 10, cornerPaint);
        // 左下
        canvas.drawLine(cropLeft, cropBottom + 10, cropLeft, cropBottom - 30, cornerPaint);
        canvas.drawLine(cropLeft - 10, cropBottom, cropLeft + 30, cropBottom, cornerPaint);
        // 右上
        canvas.drawLine(cropRight + 10, cropTop, cropRight - 30, cropTop, cornerPaint);
        canvas.drawLine(cropRight, cropTop - 10, cropRight, cropTop + 30, cornerPaint);
        // 右下
        canvas.drawLine(cropRight + 10, cropBottom, cropRight - 30, cropBottom, cornerPaint);
        canvas.drawLine(cropRight, cropBottom - 30, cropRight, cropBottom + 10, cornerPaint);

    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Saving and restoring divide and multiply by these sizes, so restoreFromSp is only
        // meaningful after the first layout.
        this.viewWidth = right - left;
        this.viewHeight = bottom - top;
        SFCameraMethods.printLogPrivate("crop image view onLayout width:" + viewWidth + ", height:" + viewHeight);
    }

    //触点在裁剪框外
    private final int TouchState_Outside = 170;
    //拖动裁剪框
    private final int TouchState_Move = 187;
    //修改边框区域
    private final int TouchState_Update = 204;
    //裁剪框已达最小尺寸
    private final int TouchState_MinSize = 221;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false also means the view does not receive the moves and the release that
        // belong to this gesture.
        if (!enabled) {
            return false;
        }
        switch (event.getAction()) {
            // A touch within 20 pixels of a corner on both axes selects that corner. The checks
            // run in a fixed order, so on a very small rectangle the top-left corner wins over the
            // others.
            case MotionEvent.ACTION_DOWN: {
                this.lastX = (int) event.getX();
                this.lastY = (int) event.getY();
                int x = lastX;
                int y = lastY;
                if (Math.abs(cropLeft - x) <= 20 && Math.abs(y - cropTop) <= 20) {
                    this.activeHandle = 0; // 左上
                } else if (Math.abs(cropRight - x) <= 20 && Math.abs(y - cropTop) <= 20) {
                    this.activeHandle = 1; // 右上
                } else if (Math.abs(cropLeft - x) <= 20 && Math.abs(y - cropBottom) <= 20) {
                    this.activeHandle = 2; // 左下
                } else if (Math.abs(cropRight - x) <= 20 && Math.abs(y - cropBottom) <= 20) {
                    this.activeHandle = 3; // 右下
                } else {
                    // Not on a corner: a touch strictly inside the rectangle starts a drag, and
                    // any other touch is recorded as outside, which later moves ignore.
                    this.activeHandle = 100;
                    if (x > cropLeft && x < cropRight && y > cropTop && y < cropBottom) {
                        touchState = TouchState_Move;
                        return true;
                    } else {
                        touchState = TouchState_Outside;
                        return true;
                    }
                }
                // Only a corner touch reaches this line and turns the outline green while
                // resizing.
                touchState = TouchState_Update;
                borderPaint.setColor(Color.GREEN);
                cornerPaint.setColor(Color.GREEN);
                break;
            }
            // Every release goes back to blue and tries to save, including a release after a touch
            // that started outside.
            case MotionEvent.ACTION_UP: {
                borderPaint.setColor(Color.BLUE);
                cornerPaint.setColor(Color.BLUE);
                saveCropPointToSp();
                postInvalidate();
                break;
            }
            // Only the move, minimum-size and resize states act here. In the outside state a move
            // does nothing.
            case MotionEvent.ACTION_MOVE: {
                int x = (int) event.getX();
                this.touchX = x;
                int y = (int) event.getY();
                this.touchY = y;
                if (touchState == TouchState_Move) {
                    // adjustToBorder returns true on every path, so the drag below always goes
                    // ahead.
                    adjustToBorder();
                    int ax = this.touchX;
                    int ay = this.touchY;
                    // Example: with lastX 200 and a move to x 215, the rectangle shifts 15 pixels
                    // right.
                    int xOffest = ax - lastX;
                    int yOffest = ay - lastY;
                    // 移动裁切框
                    cropLeft += xOffest;
                    cropTop += yOffest;
                    // Rebuilding right and bottom from the stored size keeps the rectangle's size
                    // the same while it is dragged.
                    cropRight = cropLeft + coverWidth;
                    cropBottom = cropTop + coverHeight;

                    lastX = ax;
                    lastY = ay;
                    postInvalidate();
                } else if (touchState == TouchState_MinSize) {
                    if (touchX > cropLeft && touchY > cropTop && touchX < cropRight && touchY < cropBottom) {
                        touchState = TouchState_MinSize;
                    } else {
                        touchState = TouchState_Update;
                    }
                    postInvalidate();
                } else if (touchState == TouchState_Update) {
                    borderPaint.setColor(Color.GREEN);
                    cornerPaint.setColor(Color.GREEN);
                    adjustToBorder();
                    int ax = this.touchX;
                    int ay = this.touchY;
                    // The edge opposite the chosen corner stays fixed. The new width and height
                    // come from the distance between the finger and that edge, and a size at or
                    // below the minimum switches to the minimum-size state and leaves the
                    // rectangle unchanged.
                    switch (activeHandle) {
                        case 0: {
                            // Example: with right 370 and bottom 370, dragging the top-left corner
                            // to (80,90) gives 290x280, so the rectangle becomes
                            // (80,90)-(370,370).
                            coverWidth = Math.abs(cropRight - ax);
                            coverHeight = Math.abs(cropBottom - ay);
                            if (!isLargeEnough(coverWidth, coverHeight)) {
                                touchState = TouchState_MinSize;
                            } else {
                                moveCropTo(ax, ay);
                            }
                            break;
                        }
                        case 1: {
                            // Keeps the left edge and moves the top to the finger; the right edge
                            // follows from the new width.
                            coverWidth = Math.abs(ax - cropLeft);
                            coverHeight = Math.abs(cropBottom - ay);
                            if (!isLargeEnough(coverWidth, coverHeight)) {
                                touchState = TouchState_MinSize;
                            } else {
                                moveCropTo(cropLeft, ay);
                            }
                            break;
                        }
                        case 2: {
                            // Keeps the top edge and moves the left to the finger; the bottom
                            // follows from the new height.
                            coverWidth = Math.abs(cropRight - ax);
                            coverHeight = Math.abs(ay - cropTop);
                            if (!isLargeEnough(coverWidth, coverHeight)) {
                                touchState = TouchState_MinSize;
                            } else {
                                moveCropTo(ax, cropTop);
                            }
                            break;
                        }
                        case 3: {
                            // Keeps the top-left corner fixed, so only the size changes.
                            coverWidth = Math.abs(ax - cropLeft);
                            coverHeight = Math.abs(ay - cropTop);
                            if (!isLargeEnough(coverWidth, coverHeight)) {
                                touchState = TouchState_MinSize;
                            } else {
                                moveCropTo(cropLeft, cropTop);
                            }
                            break;
                        }
                    }
                    if (touchState == TouchState_MinSize) {
                        // The rect was left as it was, so its sizes go back to it.
                        coverWidth = cropRight - cropLeft;
                        coverHeight = cropBottom - cropTop;
                    }
                    postInvalidate();
                }
                break;
            }
        }
        return true;
    }

    /**
     * Returns true only when a crop rectangle and a border are both stored and the border contains
     * the rectangle. The rectangle fields are changed even when the result is false.
     */
    public boolean restoreFromSp() {
        SFCameraMethods.printLogPrivate("crop image view restoreFromSp width:" + viewWidth + ", height:" + viewHeight);
        boolean res = false;
        if (restoreCropPointFromSp()) {
            if (!TextUtils.isEmpty(borderKey)) {
                // Rect.unflattenFromString returns null for an empty or badly formed string, which
                // leaves res false.
                Rect rect = Rect.unflattenFromString(prefs.getString(borderKey, ""));
                if (rect != null) {
                    res = true;
                    border = rect;
                }
            }
        }
        Rect rect = new Rect(cropLeft, cropTop, cropRight, cropBottom);
        if (res) {
            // Checks the restored rectangle against the border just loaded, not the one that was
            // set before.
            res = border.contains(rect);
        }
        SFCameraMethods.printRect(" crop image view restoreFromSp", rect);
        if (locationListener != null && res) {
            locationListener.locationRect(rect);
        }
        postInvalidate();
        return res;
    }

    /**
     * Stores the border under borderKey when a key is attached, so restoreFromSp can reload it.
     */
    public void setBorder(Rect border) {
        this.border = border;

        if (!TextUtils.isEmpty(borderKey)) {
            prefs.edit().putString(borderKey, border.flattenToString()).apply();
        }

        postInvalidate();
    }

    /**
     * Enabled draws blue and accepts touches; disabled draws grey and ignores them.
     */
    public void setEnable(boolean enable) {
        this.enabled = enable;
        if (enable) {
            borderPaint.setColor(Color.BLUE);
            cornerPaint.setColor(Color.BLUE);
        } else {
            borderPaint.setColor(Color.GRAY);
            cornerPaint.setColor(Color.GRAY);
        }

        postInvalidate();
    }

    /**
     * Changes the static limits, which affects every crop view in the process.
     */
    public void setMinSize(int minWidth, int minHeight) {
        SFCameraCropView.minWidth = minWidth;
        SFCameraCropView.minHeight = minHeight;
    }

    public void setOnLocationListener(OnLocationListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * Takes the rectangle's position and size as given.
     */
    public void setSize(Rect rect) {
        this.cropLeft = rect.left;
        this.cropTop = rect.top;
        this.coverWidth = rect.right - rect.left;
        this.coverHeight = rect.bottom - rect.top;
        this.cropRight = this.cropLeft + coverWidth;
        this.cropBottom = this.cropTop + coverHeight;

        // Resets the drag origin to the last touch point, so the next move is measured from there.
        this.lastX = touchX;
        this.lastY = touchY;

        // A rectangle not inside the border is not saved, and the last saved one is loaded in its
        // place, so the listener below may receive that one.
        saveCropPointToSp();

        postInvalidate();

        if (locationListener != null) {
            locationListener.locationRect(new Rect(cropLeft, cropTop, cropRight, cropBottom));
        }
    }

    public interface OnLocationListener {
        void locationRect(Rect rect);
    }

    /**
     * Compares the drag since the last point with the border's coordinates along its main axis.
     * Every path returns true, so the result never stops a move.
     */
    private boolean adjustToBorder() {
        // 判断与裁剪边界接近的手势

        int xOffest = lastX - touchX;
        int yOffest = lastY - touchY;

        // 在哪个维度移动足够大的距离
        boolean xDominant = Math.abs(xOffest) > Math.abs(yOffest);
        boolean yDominant = Math.abs(yOffest) > Math.abs(xOffest);
        // 判别距离
        boolean leftEnoughRight;
        // Moves of 1 pixel or less, and moves with equal x and y parts, skip these checks.
        if (xOffest > 1 && xDominant) {
            leftEnoughRight = Math.abs(xOffest) > border.left;
            if (leftEnoughRight)
                return true;
        }
        boolean leftEnoughLeft;
        if (xOffest < -1 && xDominant) {
            leftEnoughLeft = Math.abs(xOffest) > border.right;
            if (leftEnoughLeft)
                return true;
        }
        boolean mvTopEnough;
        if (yOffest > 1 && yDominant) {
            mvTopEnough = Math.abs(yOffest) > border.top;
            if (mvTopEnough)
                return true;
        }
        boolean mvBottomEnough;
        if (yOffest < -1 && yDominant) {
            mvBottomEnough = Math.abs(yOffest) > border.bottom;
            if (mvBottomEnough)
                return true;
        }

        return true;
    }

    /**
     * A rectangle exactly at the minimum size counts as too small.
     */
    private boolean isLargeEnough(int w, int h) {
        return w > minWidth && h > minHeight;
    }

    /**
     * Moves the top-left corner to (x,y) and keeps the current size.
     */
    private void moveCropTo(int x, int y) {
        cropLeft = x;
        cropTop = y;
        cropRight = cropLeft + coverWidth;
        cropBottom = cropTop + coverHeight;
    }
}
