package com.mitator.auth;

import android.content.Context;

/**
 * The application context kept by SFAuthManager.getInstance, so SFAuthErrorCode can localise its
 * text.
 */
public class AppContextHolder {
    static Context context;
}
