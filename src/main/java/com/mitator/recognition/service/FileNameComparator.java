/*
 * Orders files by case-sensitive lexicographic name, so "10.jpg" sorts before "9.jpg".
 */
package com.mitator.recognition.service;

import java.io.File;
import java.util.Comparator;

class FileNameComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        File f1 = (File) o1;
        File f2 = (File) o2;
        return f1.getName().compareTo(f2.getName());
    }
}
