/*
 * Describes a camera preview size with value equality and a "WIDTHxHEIGHT" text form.
 * convertFromString parses that form and falls back to the shared default size from
 * SFCameraConstants when the text is empty, lacks an "x" or fails to parse. convertToString and
 * toString both build their text through getString.
 */
package com.mitator.cameralibrary.camera;

import android.text.TextUtils;

import com.mitator.cameralibrary.config.SFCameraConstants;

import java.io.Serializable;

public class SFCameraPreviewSize implements Serializable {

    public final static SFCameraPreviewSize PreviewSize1280 = new SFCameraPreviewSize(1280, 720);
    public final static SFCameraPreviewSize PreviewSize1024 = new SFCameraPreviewSize(1024, 768);
    public final static SFCameraPreviewSize PreviewSize640 = new SFCameraPreviewSize(640, 480);

    public int width;
    public int height;

    public static SFCameraPreviewSize convertFromString(String s) {
        if (TextUtils.isEmpty(s) || !s.contains("x")) {
            return SFCameraConstants.DefaultPreviewSizeHolder.defaultSize;
        }

        try {
            // "1280x720" splits into 1280 and 720. "1280x" leaves a single part, so indexing the
            // second fails and the default is returned.
            String[] stringSize = s.split("x");
            int width = Integer.parseInt(stringSize[0]);
            int height = Integer.parseInt(stringSize[1]);

            return new SFCameraPreviewSize(width, height);
        } catch (Exception ignored) {
            return SFCameraConstants.DefaultPreviewSizeHolder.defaultSize;
        }
    }

    public static String convertToString(SFCameraPreviewSize previewSize) {
        if (previewSize == null) {
            return null;
        }
        return previewSize.getString();
    }

    public SFCameraPreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SFCameraPreviewSize)) {
            return false;
        }
        SFCameraPreviewSize size = (SFCameraPreviewSize) o;
        return size.width == this.width
                && size.height == this.height;
    }

    public String getString() {
        return String.valueOf(width) + "x" + String.valueOf(height);
    }

    @Override
    public int hashCode() {
        // Equal sizes give equal hashes: for example, 1280x720 maps to 1280 * 32713 + 720 =
        // 41873360.
        return width * 32713 + height;
    }

    @Override
    public String toString() {
        return getString();
    }
}
