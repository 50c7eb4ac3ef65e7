package com.herohan.uvcapp;

/**
 * Stand-in for the USB camera library's still-capture settings (the library is not served here;
 * see README).
 */
public class ImageCaptureConfig {
    private int jpegCompressionQuality = 95;

    public ImageCaptureConfig setJpegCompressionQuality(int quality) {
        jpegCompressionQuality = quality;
        return this;
    }
}
