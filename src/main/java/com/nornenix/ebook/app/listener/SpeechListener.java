/*
 * Receives a speech engine's events: init result, start, progress by id and code, finish and
 * error.
 */
package com.nornenix.ebook.app.listener;

public interface SpeechListener {
    void onSpeechStart();

    void onSpeechFinish();

    void onInit(boolean success, boolean needConfirm);

    void onSpeechError();

    void onSpeechProgress(String id, int code);
}
