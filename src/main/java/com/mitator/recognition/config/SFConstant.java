package com.mitator.recognition.config;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Where the recognizer keeps its files, and which model and feature database are current. The
 * version file records the model and feature database names in use; until re-extraction has
 * finished once, there is none.
 */
public class SFConstant {
    private static final String NEWEST_MODEL_VERSION = "12.0.0";
    private static final String NEWEST_MODEL_FILE = "scale_v12.0.0.mnn.android.sfm";
    private static final String NEWEST_FEATURE_FILE = "feature_v12.0.0.db";

    private static String dir(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), ".mitator/fresh/" + name);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static String getImageDir() {
        return dir("image");
    }

    public static String getTempDir() {
        return dir("tmp");
    }

    public static String getFeatureDir() {
        return dir("feature");
    }

    public static String getNewestModelVersion() {
        return NEWEST_MODEL_VERSION;
    }

    public static String getNewestModelFile() {
        return dir("model") + NEWEST_MODEL_FILE;
    }

    public static String getNewestFeatureFile() {
        return getFeatureDir() + NEWEST_FEATURE_FILE;
    }

    /**
     * The current model's file name; without a version file, the newest one when useDefault, else
     * null.
     */
    public static String readCurrentModelFileName(boolean useDefault) {
        return readVersion().getProperty("model", useDefault ? NEWEST_MODEL_FILE : null);
    }

    /**
     * The current feature database's file name, in the feature folder; without a version file, the
     * newest one when useDefault, else null.
     */
    public static String readCurrentFeatureFileName(boolean useDefault) {
        return readVersion().getProperty("feature", useDefault ? NEWEST_FEATURE_FILE : null);
    }

    public static void writeCurrentVersionFileWithNewest() {
        Properties version = new Properties();
        version.setProperty("model", NEWEST_MODEL_FILE);
        version.setProperty("feature", NEWEST_FEATURE_FILE);
        try (OutputStream out = new FileOutputStream(new File(dir(""), "version.properties"))) {
            version.store(out, null);
        } catch (Exception e) {
            throw new IllegalStateException("write version file failed", e);
        }
    }

    private static Properties readVersion() {
        Properties version = new Properties();
        File file = new File(dir(""), "version.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                version.load(in);
            } catch (Exception ignore) {
            }
        }
        return version;
    }
}
