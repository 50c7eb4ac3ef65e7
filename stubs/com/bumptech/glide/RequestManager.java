package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Glide's RequestManager: starts loads on its threads, and while paused keeps them
 * until resumeRequests.
 */
public class RequestManager {
    private static final ExecutorService LOADERS = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "glide-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private boolean paused;
    private final List<Runnable> waiting = new ArrayList<>();

    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>(this);
    }

    public RequestBuilder<Drawable> load(String url) {
        return new RequestBuilder<Drawable>(this).load(url);
    }

    public synchronized void pauseRequests() {
        paused = true;
    }

    public void resumeRequests() {
        List<Runnable> run;
        synchronized (this) {
            paused = false;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable load : run) {
            LOADERS.execute(load);
        }
    }

    synchronized void start(Runnable load) {
        if (paused) {
            waiting.add(load);
        } else {
            LOADERS.execute(load);
        }
    }
}
