package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * Stand-in for the USB camera library's frame callback (the library is not served here; see README).
 */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
