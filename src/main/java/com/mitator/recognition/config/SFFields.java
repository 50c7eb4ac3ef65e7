package com.mitator.recognition.config;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SFFields {
    /**
     * The application context, set by SFAiFreshManager.getInstance.
     */
    public static Context context;
    /**
     * Decodes stored features while they are loaded.
     */
    public static final ExecutorService ThreadPoolLoadData = Executors.newFixedThreadPool(2);
}
