package com.serenegiant.usb;

/**
 * Stand-in for the USB camera library's frame size (the library is not served here; see README).
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
