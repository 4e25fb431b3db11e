/*
 * Stand-in for the Baidu TTS SDK (com.baidu.tts.client), which no registry serves: a synthesizer that speaks
 * nothing and reports each utterance as started, fully read and finished through the listener.
 */
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE, MIX
}
