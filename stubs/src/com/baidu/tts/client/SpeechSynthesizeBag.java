/*
 * Stand-in for the Baidu TTS SDK (com.baidu.tts.client), which no registry serves: a synthesizer that speaks
 * nothing and reports each utterance as started, fully read and finished through the listener.
 */
package com.baidu.tts.client;

/** One piece of text for batchSpeak, with its utterance id. */
public class SpeechSynthesizeBag {

    private String text;
    private String utteranceId;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setUtteranceId(String utteranceId) {
        this.utteranceId = utteranceId;
    }

    public String getUtteranceId() {
        return utteranceId;
    }
}
