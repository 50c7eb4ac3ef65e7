/*
 * A float point built from x and y, as in android's PointF.
 */
package com.mitator.recognition.bean;

import android.graphics.PointF;

public class SFPointF extends PointF {
    public SFPointF(float x, float y) {
        super(x, y);
    }
}
