/*
 * Saves and reads chapter texts as whole files in app-private storage, one file per book and
 * chapter id. chapterFile builds the same path on every call, so a chapter that saveContent wrote
 * is found again by readContent and hasChapterFile. Failures are printed and returned as false or
 * null rather than thrown. Every stream is closed in a finally block through close.
 */
package com.nornenix.ebook.app.ui.book;

import com.nornenix.ebook.app.app.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Chapter texts kept on disk, one UTF-8 file per chapter under files/chapters/bookId/oid.txt:
 * chapters of imported files and of downloaded books.
 */
public class ChapterContentStore {

    /**
     * The path is built from the ids as given: bookId becomes a directory and oid the file name,
     * so the same pair always maps to one file.
     */
    private static File chapterFile(String bookId, String oid) {
        File dir = new File(AppContext.getContext().getFilesDir(), "chapters/" + bookId);
        return new File(dir, oid + ".txt");
    }

    public static boolean saveContent(String bookId, String oid, String content) {
        File file = chapterFile(bookId, oid);
        // Creates the book's directory on the first save; if it still cannot be created, opening
        // the stream below throws into the catch.
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            // Opens the file without append, so a second save replaces the chapter's earlier text.
            out = new FileOutputStream(file);
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    /** The chapter's saved text, or null when it has no file. */
    public static String readContent(String bookId, String oid) {
        File file = chapterFile(bookId, oid);
        // A missing file and a directory at that path both count as having no saved text.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            // Decodes only after every byte is read, so a multi-byte character split across two
            // buffer reads still decodes correctly.
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    public static boolean hasChapterFile(String bookId, String oid) {
        return chapterFile(bookId, oid).isFile();
    }

    /**
     * Close errors are printed and swallowed, so they never replace the result already chosen in
     * try or catch.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
