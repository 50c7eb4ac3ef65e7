package com.bumptech.glide.load.engine;

/** Stand-in for Glide's DiskCacheStrategy: which form of an image to keep on disk (this stand-in keeps none). */
public enum DiskCacheStrategy {
    RESOURCE
}
