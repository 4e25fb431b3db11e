package com.jni.crypt.project;

/**
 * Stand-in for the app's native string cipher (a JNI library that can't be had here).
 * It decodes and encodes nothing: every call hands back what it is given, so encrypted literals in
 * the code stay as they are, and the data that the book server stand-in serves is plain already.
 */
public class CryptDesManager {

    public static String decode(String value) {
        return value;
    }

    public static String encode(String value) {
        return value;
    }

    /**
     * The native version decrypts the object's string fields in place; here they stay as they are.
     */
    public static Object decryptClass(Object object) {
        return object;
    }
}
