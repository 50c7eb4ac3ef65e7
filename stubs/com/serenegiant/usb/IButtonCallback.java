package com.serenegiant.usb;

/**
 * Stand-in for the USB camera library's button callback (the library is not served here; see README).
 */
public interface IButtonCallback {
    void onButton(int button, int state);
}
