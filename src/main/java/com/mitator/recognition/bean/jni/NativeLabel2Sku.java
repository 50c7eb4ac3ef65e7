package com.mitator.recognition.bean.jni;

/**
 * A label of the basic model tied to a store product code.
 */
public class NativeLabel2Sku {
    public int label;
    public String sku;
}
