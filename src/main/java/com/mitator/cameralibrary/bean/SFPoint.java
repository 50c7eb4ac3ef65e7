/*
 * Adds string conversion, validity checks and value equality on x and y to Android's PointF.
 * convertToString writes "x,y", and convertFromString reads that form back, returning null instead
 * of throwing on bad input.
 */
package com.mitator.cameralibrary.bean;

import android.graphics.PointF;

import java.io.Serializable;
import java.util.Objects;

public class SFPoint extends PointF implements Serializable {

    @Override
    public String toString() {
        return "SFPoint(" + x + ", " + y + ")";
    }

    public static String convertToString(SFPoint point) {
        if (point == null) {
            return null;
        }
        return String.valueOf(point.x) + "," + String.valueOf(point.y);
    }

    /**
     * Null input, a missing comma or a non-numeric part is caught and yields null. "1.5,2" gives
     * (1.5, 2.0), and any parts after the second are ignored.
     */
    public static SFPoint convertFromString(String point) {
        try {
            SFPoint realPoint = new SFPoint();
            String[] strings = point.split(",");
            realPoint.x = Float.parseFloat(strings[0]);
            realPoint.y = Float.parseFloat(strings[1]);

            return realPoint;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static boolean isInvalid(SFPoint point) {
        if (point == null) {
            return true;
        } else if (point.x < 0 || point.y < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike isInvalid, a point is rejected only when both coordinates are zero or below, so (0,
     * 5) passes.
     */
    public static boolean isInvalidOrZero(SFPoint point) {
        if (point == null) {
            return true;
        } else if (point.x <= 0 && point.y <= 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because classes are compared, a plain PointF with the same coordinates is never equal to
        // an SFPoint.
        if (o == null || getClass() != o.getClass()) return false;

        SFPoint point = (SFPoint) o;

        if (x != point.x) return false;
        return y == point.y;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y);
    }

    public SFPoint() {
    }

    public SFPoint(float x, float y) {
        super(x, y);
    }

    public SFPoint(PointF point) {
        super(point.x, point.y);
    }
}
