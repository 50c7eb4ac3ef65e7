/*
 * Holds a crop rectangle as four public mutable ints, unvalidated, so negative or zero sizes are
 * kept as given; it is Serializable, and toString prints all four for logs.
 */
package com.mitator.cameralibrary.bean;

import java.io.Serializable;

/**
 * Crop rectangle for the algorithm, as origin plus size.
 */
public class SFCameraCropRect implements Serializable {
    public int x;
    public int y;
    public int width;
    public int height;

    public SFCameraCropRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "CropRect{x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + '}';
    }
}
