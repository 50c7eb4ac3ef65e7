package com.mitator.recognition.service;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories only: the per-product image folders.
 */
class DirectoryFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isDirectory();
    }
}
