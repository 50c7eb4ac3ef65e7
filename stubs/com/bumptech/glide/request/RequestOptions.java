package com.bumptech.glide.request;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's RequestOptions: the decode format, target size, crop and the placeholder
 * and error images of a load.
 */
public class RequestOptions {
    public DecodeFormat format = DecodeFormat.PREFER_ARGB_8888;
    public int width;
    public int height;
    public boolean centerCrop;
    public int placeholder;
    public int error;

    public RequestOptions format(DecodeFormat format) {
        this.format = format;
        return this;
    }

    public RequestOptions override(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public RequestOptions centerCrop() {
        this.centerCrop = true;
        return this;
    }

    public RequestOptions placeholder(int resId) {
        this.placeholder = resId;
        return this;
    }

    public RequestOptions error(int resId) {
        this.error = resId;
        return this;
    }
}
