/*
 * Decides which entries the file picker lists when used with File.listFiles. Hidden entries are
 * never listed and folders always are; any other file is listed only when its lowercased name ends
 * in a dot plus one of the extensions.
 */
package com.nornenix.ebook.app.widget.filepicker;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Lets through folders and the files whose extension is one of the given ones, ignoring case.
 * Hidden entries are left out.
 */
public class ExtensionFileFilter implements FileFilter {
    private final String[] extensions;

    public ExtensionFileFilter(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        // Checked first, so a hidden folder is dropped too.
        if (file.isHidden()) {
            return false;
        }
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : extensions) {
            // Extensions are given without the dot: with {"TXT"}, "Book.txt" passes but "Booktxt"
            // does not.
            if (name.endsWith("." + extension.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
