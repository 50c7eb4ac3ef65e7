package com.mitator.recognition.db;

import android.content.Context;

import com.mitator.recognition.config.SFConstant;
import com.mitator.recognition.online.upload.db.DatabaseContextWrapper;

/**
 * Puts the feature database into SFConstant's feature folder, where re-extraction writes the newest
 * one.
 */
public class SQLiteContext extends DatabaseContextWrapper {
    public SQLiteContext(Context base) {
        super(base, SFConstant.getFeatureDir());
    }
}
