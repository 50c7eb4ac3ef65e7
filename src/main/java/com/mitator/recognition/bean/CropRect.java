/*
 * Holds an integer crop box and checks whether its bounds are usable.
 */
package com.mitator.recognition.bean;

/**
 * A plain crop rectangle in bitmap pixels.
 */
public class CropRect {
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * A zero size is invalid but a zero origin is not: x=0, width=0 fails, while x=0, width=1
     * passes.
     */
    public boolean isInvalid() {
        return x < 0 || y < 0 || width <= 0 || height <= 0;
    }

    @Override
    public String toString() {
        return "CropRect{x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "}";
    }
}
