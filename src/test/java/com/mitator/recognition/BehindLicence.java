package com.mitator.recognition;

import android.content.Context;

import com.mitator.recognition.config.SFFields;

import org.robolectric.util.ReflectionHelpers;

/**
 * The facade as the app's tests begin behind its licence check: init goes on at the step right after
 * that check (load), which the stand-ins never pass. Tests only; the app's facade keeps the check.
 */
public class BehindLicence extends SFAiFreshManagerImpl {

    private BehindLicence(Context context) {
        super(context);
    }

    @Override
    public SFErrorCode init(SFAiFreshParam param) {
        return load(param);
    }

    /** Makes it the facade SFAiFreshManager.getInstance hands out. */
    public static SFAiFreshManager install(Context context) {
        SFFields.context = context.getApplicationContext();
        SFAiFreshManager manager = new BehindLicence(SFFields.context);
        ReflectionHelpers.setStaticField(SFAiFreshManager.class, "instance", manager);
        return manager;
    }
}
