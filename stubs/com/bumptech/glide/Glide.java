package com.bumptech.glide;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Glide image loader (an AAR): one request manager per context, which loads
 * images from their URLs off the main thread into views or bitmaps.
 */
public final class Glide {
    private static final Map<Context, RequestManager> MANAGERS = new WeakHashMap<>();

    private Glide() {
    }

    public static synchronized RequestManager with(Context context) {
        RequestManager manager = MANAGERS.get(context);
        if (manager == null) {
            manager = new RequestManager();
            MANAGERS.put(context, manager);
        }
        return manager;
    }
}
