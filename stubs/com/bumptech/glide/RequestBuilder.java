package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for Glide's RequestBuilder: one image URL with its options, loaded into a view (the
 * placeholder first, the error image on failure) or handed back as a bitmap.
 */
public class RequestBuilder<T> {
    private static final Map<ImageView, RequestBuilder<?>> LATEST = new WeakHashMap<>();
    private final RequestManager manager;
    private String url;
    private RequestOptions options = new RequestOptions();

    RequestBuilder(RequestManager manager) {
        this.manager = manager;
    }

    public RequestBuilder<T> load(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder<T> apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    public RequestBuilder<T> placeholder(int resId) {
        options.placeholder(resId);
        return this;
    }

    public RequestBuilder<T> error(int resId) {
        options.error(resId);
        return this;
    }

    /** This stand-in keeps nothing on disk. */
    public RequestBuilder<T> diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    private Bitmap fetch() throws Exception {
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inPreferredConfig = options.format == DecodeFormat.PREFER_RGB_565
                ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, decode);
            if (bitmap == null) {
                throw new IllegalStateException("not an image: " + url);
            }
            if (options.width > 0 && options.height > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, options.width, options.height, true);
            }
            return bitmap;
        }
    }

    public void into(ImageView view) {
        synchronized (LATEST) {
            LATEST.put(view, this);
        }
        if (options.centerCrop) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if (options.placeholder != 0) {
            view.setImageResource(options.placeholder);
        }
        Handler main = new Handler(Looper.getMainLooper());
        manager.start(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = fetch();
            } catch (Exception ignored) {
            }
            Bitmap result = bitmap;
            main.post(() -> {
                synchronized (LATEST) {
                    if (LATEST.get(view) != this) {
                        return;
                    }
                }
                if (result != null) {
                    view.setImageBitmap(result);
                } else if (options.error != 0) {
                    view.setImageResource(options.error);
                }
            });
        });
    }

    @SuppressWarnings("unchecked")
    public Future<T> submit() {
        FutureTask<T> task = new FutureTask<>((Callable<T>) () -> (T) fetch());
        manager.start(task);
        return task;
    }
}
