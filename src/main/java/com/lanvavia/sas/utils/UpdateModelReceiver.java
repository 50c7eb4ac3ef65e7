/*
 * Turns the recognition service's feature-extraction broadcasts into short toasts. Four actions
 * are handled: start, progress, finish and failure. On finish it also reinitialises the recogniser
 * off the calling thread. Any other action is ignored without a toast.
 */
package com.lanvavia.sas.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mitator.recognition.R;
import com.mitator.recognition.SFAiFreshManager;
import com.mitator.recognition.SFAiUpdateManager;

/**
 * Shows the progress of the recognizer's feature re-extraction (after a model upgrade), which the
 * model upgrade service broadcasts, and reloads the recognizer's features once it has finished.
 */
public class UpdateModelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String text;
        if ("com.mitator.action.StartExtract".equals(action)) {
            text = context.getString(R.string.sf_extract_start);
        } else if ("com.mitator.action.ProcessFeature".equals(action)) {
            // Absent counts default to 0, so the toast then reads 0 of 0.
            text = context.getString(R.string.sf_extract_progress, intent.getIntExtra("ProcessFeatureCurrent", 0),
                    intent.getIntExtra("ProcessFeatureTotal", 0));
        } else if ("com.mitator.action.FinishFeature".equals(action)) {
            text = context.getString(R.string.sf_extract_finish);
            SFAiFreshManager manager = SFAiFreshManager.getInstance(context);
            // Initialisation runs on a new thread, so onReceive returns without waiting for the
            // features to reload.
            new Thread(() -> manager.init(((SFAiUpdateManager) manager).getParam())).start();
        } else if ("com.mitator.action.ExceptionExtract".equals(action)) {
            text = context.getString(R.string.sf_extract_failed, intent.getStringExtra("ExceptionExtractMessage"));
        } else {
            // An unknown action returns before any text is built, so nothing is shown.
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
