/*
 * Helpers for text and files: a Han-script check, MD5 hex digests, and moving, writing and
 * deleting files. md5 and write2File catch their exceptions, log them through LogUtils and return
 * "" or false. delete and deleteAllInDir call each other to remove a folder tree depth first.
 */
package com.mitator.auth.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class SFUtils {
    public static boolean containsChinese(String text) {
        // Walks code points rather than chars, so ideographs outside the Basic Multilingual Plane
        // count too; null and empty text give false.
        return text != null && text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            // A null text throws NullPointerException here, which the catch below turns into a
            // logged "" result.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff makes the byte unsigned, so -1 formats as "ff" and not as a
                // sign-extended value; 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtils.print("sf utils md5 exception:" + e.getMessage());
            return "";
        }
    }

    /**
     * Moves src to dst, replacing dst; false when src is missing or the move fails.
     */
    public static boolean moveFile(File src, File dst) {
        if (src == null || !src.isFile()) {
            return false;
        }
        // dst must not be null. A failed mkdirs is not checked, so it shows up as a false rename.
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        dst.delete();
        // renameTo does not copy, so a move between file systems can return false.
        return src.renameTo(dst);
    }

    public static boolean write2File(Context context, String content, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // FileOutputStream without append truncates an existing file. A null content leaves an
        // empty file.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            LogUtils.print("sf utils write file exception:" + e.getMessage());
            return false;
        }
    }

    public static boolean deleteFile(File file) {
        // Folders and missing files give false, so only regular files are removed.
        return file != null && file.isFile() && file.delete();
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // For a plain file, listFiles yields null, so this returns false without effect before the
        // file itself is deleted.
        deleteAllInDir(file);
        return file.delete();
    }

    /**
     * Empties a folder and keeps the folder itself.
     */
    public static boolean deleteAllInDir(File dir) {
        // An empty folder gives an empty array, so the result is true; null or a non-folder gives
        // false.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return false;
        }
        boolean ok = true;
        for (File f : files) {
            // &= does not short-circuit, so deletion continues past a failed child and the result
            // is true only if every child went.
            ok &= delete(f);
        }
        return ok;
    }
}
