/*
 * Stores a serial-number string in a private SharedPreferences file reached through one cached
 * instance per preferences name. The first getInstance call builds that instance, and later calls
 * reuse it whatever Context they pass.
 */
package com.mitator.auth.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public final class AiCorePrefs
{
    /**
     * Keyed by preferences name, but getInstance only ever uses one name, so this map holds at
     * most one entry.
     */
    private static final Map<String, AiCorePrefs> instances = new HashMap<String, AiCorePrefs>();
    private SharedPreferences preferences;

    private AiCorePrefs(Context context, String site)
    {
        preferences = context.getSharedPreferences(site, Context.MODE_PRIVATE);
    }

    public static AiCorePrefs getInstance(Context context)
    {
        String site = "sf_ai_core";
        AiCorePrefs instance = instances.get(site);
        if(instance == null){
            instance = new AiCorePrefs(context, site);
            instances.put(site, instance);
        }
        return instance;
    }     

    public void setSerialNumber(String value)
    {
        preferences.edit().putString("sp_ai_core_sn", value).apply();
    }

    public String getSerialNumber()
    {
        // Returns an empty string when no serial has been stored yet.
        return preferences.getString("sp_ai_core_sn", "");
    }
}
