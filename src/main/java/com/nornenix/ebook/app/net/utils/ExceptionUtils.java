/*
 * Throws IllegalArgumentException with the given message, so it never returns normally.
 */
package com.nornenix.ebook.app.net.utils;

public class ExceptionUtils {
    public static void illegalArgument(String msg) {
        throw new IllegalArgumentException(msg);
    }
}
