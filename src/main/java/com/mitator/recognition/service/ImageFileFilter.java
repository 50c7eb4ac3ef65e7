/*
 * Accepts names ending in .sfjpg, .ept or .jpg, case-sensitively, and ignores the parent directory
 * argument.
 */
package com.mitator.recognition.service;

import java.io.File;
import java.io.FilenameFilter;

class ImageFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File parent, String fn) {
        if (fn.endsWith(".sfjpg") || fn.endsWith(".ept") || fn.endsWith(".jpg")) {
            return true;
        }
        return false;
    }
}
