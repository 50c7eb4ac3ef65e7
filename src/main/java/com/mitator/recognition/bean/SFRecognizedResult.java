package com.mitator.recognition.bean;

import android.graphics.Bitmap;

import com.mitator.recognition.bean.jni.NativeRecognizedResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a recognition: the candidates best first, and what feedback needs to learn the
 * product the operator then picks (the engine's result, a request id and the tray image).
 */
public class SFRecognizedResult {
    private final List<MatchResult> matchResults = new ArrayList<>();
    public NativeRecognizedResult nativeResult;
    public String requestId;
    public Bitmap featureImage;

    public List<MatchResult> getMatchResults() {
        return matchResults;
    }
}
