package com.mitator.recognition.bean.jni;

/**
 * Filled by the native engine: the candidates best first, and the image's 128-float feature with its
 * box (x1, y1, x2, y2) when asked for.
 */
public class NativeRecognizedResult {
    public NativeRecognizedProduct[] products;
    public float[] features;
    public float[] boxes;

    public static class NativeRecognizedProduct {
        public String code;
        public String name;
        public float score;
    }
}
