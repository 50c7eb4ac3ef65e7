package com.herohan.uvcapp;

/**
 * Stand-in for the USB camera library's video settings (the library is not served here; see
 * README).
 */
public class VideoCaptureConfig {
    private int bitRate;
    private int videoFrameRate;
    private int iFrameInterval;

    public VideoCaptureConfig setBitRate(int bitRate) {
        this.bitRate = bitRate;
        return this;
    }

    public VideoCaptureConfig setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
        return this;
    }

    public VideoCaptureConfig setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
        return this;
    }
}
