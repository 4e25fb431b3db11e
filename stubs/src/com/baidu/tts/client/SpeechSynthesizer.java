/*
 * Stand-in for the Baidu TTS SDK (com.baidu.tts.client), which no registry serves: a synthesizer that speaks
 * nothing and reports each utterance as started, fully read and finished through the listener.
 */
package com.baidu.tts.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.List;

public class SpeechSynthesizer {

    public static final String PARAM_SPEAKER = "per";
    public static final String PARAM_SPEED = "spd";

    /** Returned by speak and batchSpeak for an engine that was not initialized or text that is empty. */
    public static final int ERROR_NOT_READY = -1;
    public static final int ERROR_EMPTY_TEXT = -2;

    private static SpeechSynthesizer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<SpeechSynthesizeBag> queue = new ArrayDeque<SpeechSynthesizeBag>();
    private Context context;
    private SpeechSynthesizerListener listener;
    private boolean initialized;
    private boolean paused;
    private boolean posted;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores mode and succeeds whenever a context has been set, while the Baidu SDK uses the mode
     * to choose online or mixed synthesis.
     */
    public int initTts(TtsMode mode) {
        initialized = context != null;
        return initialized ? 0 : ERROR_NOT_READY;
    }

    /**
     * Ignores key and value and always returns 0, so speaker and speed settings change nothing
     * here, whereas the Baidu SDK applies them to the voice it speaks with.
     */
    public int setParam(String key, String value) {
        return 0;
    }

    public int speak(String text) {
        SpeechSynthesizeBag bag = new SpeechSynthesizeBag();
        bag.setText(text);
        bag.setUtteranceId("0");
        return enqueue(bag);
    }

    public int batchSpeak(List<SpeechSynthesizeBag> bags) {
        if (!initialized) {
            return ERROR_NOT_READY;
        }
        for (int i = 0; i < bags.size(); i++) {
            SpeechSynthesizeBag bag = bags.get(i);
            if (bag.getUtteranceId() == null) {
                bag.setUtteranceId(String.valueOf(i));
            }
            int result = enqueue(bag);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private int enqueue(SpeechSynthesizeBag bag) {
        if (!initialized) {
            return ERROR_NOT_READY;
        }
        if (TextUtils.isEmpty(bag.getText())) {
            return ERROR_EMPTY_TEXT;
        }
        queue.add(bag);
        schedule();
        return 0;
    }

    private void schedule() {
        if (!paused && !posted && !queue.isEmpty()) {
            posted = true;
            handler.post(speakNext);
        }
    }

    private final Runnable speakNext = new Runnable() {
        @Override
        public void run() {
            posted = false;
            SpeechSynthesizeBag bag = queue.poll();
            if (bag == null || paused) {
                if (bag != null) {
                    queue.addFirst(bag);
                }
                return;
            }
            String id = bag.getUtteranceId();
            // All five callbacks fire together in one main-thread message, and progress jumps
            // straight to the full text length. onSynthesizeDataArrived and onError are never
            // called. The Baidu SDK instead spreads these callbacks over real synthesis and
            // playback.
            if (listener != null) {
                listener.onSynthesizeStart(id);
                listener.onSynthesizeFinish(id);
                listener.onSpeechStart(id);
                listener.onSpeechProgressChanged(id, bag.getText().length());
                listener.onSpeechFinish(id);
            }
            schedule();
        }
    };

    public int pause() {
        paused = true;
        return 0;
    }

    public int resume() {
        paused = false;
        schedule();
        return 0;
    }

    public int stop() {
        queue.clear();
        handler.removeCallbacks(speakNext);
        posted = false;
        return 0;
    }

    public void release() {
        stop();
        initialized = false;
        paused = false;
        listener = null;
    }
}
