/*
 * A singleton wrapper around the SpeechSynthesizer singleton. init binds the application context,
 * installs one fixed listener and starts the engine in mixed mode. That listener forwards playback
 * events to whichever SpeechListener was given last. The control methods act only while an engine
 * is held, and after release, speak and batchSpeak return -1 until init runs again.
 */
package com.nornenix.ebook.app.speech;

import android.app.Activity;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizeBag;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.nornenix.ebook.app.listener.SpeechListener;

import java.util.List;

/**
 * Reads text aloud through the Baidu speech synthesizer and passes its start, progress, finish
 * and error reports to the reader's listener.
 */
public class SpeechManager {
    private static SpeechManager instance;
    private SpeechSynthesizer synthesizer;
    /**
     * Replaced on each init; the callbacks read it at the moment they fire, so events go to the
     * latest listener.
     */
    private SpeechListener listener;

    public static synchronized SpeechManager getInstance() {
        if (instance == null) {
            instance = new SpeechManager();
        }
        return instance;
    }

    /**
     * The synthesis callbacks are left empty; only playback start, progress, finish and errors
     * reach the listener.
     */
    private final SpeechSynthesizerListener synthesizerListener = new SpeechSynthesizerListener() {
        @Override
        public void onSynthesizeStart(String utteranceId) {
        }

        @Override
        public void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress) {
        }

        @Override
        public void onSynthesizeFinish(String utteranceId) {
        }

        @Override
        public void onSpeechStart(String utteranceId) {
            if (listener != null) {
                listener.onSpeechStart();
            }
        }

        @Override
        public void onSpeechProgressChanged(String utteranceId, int progress) {
            if (listener != null) {
                // Only this callback passes the utterance id on; the others drop it.
                listener.onSpeechProgress(utteranceId, progress);
            }
        }

        @Override
        public void onSpeechFinish(String utteranceId) {
            if (listener != null) {
                listener.onSpeechFinish();
            }
        }

        @Override
        public void onError(String utteranceId, SpeechError error) {
            if (listener != null) {
                listener.onSpeechError();
            }
        }
    };

    /** Starts the engine and reports to the listener whether it is ready. */
    public void init(Activity activity, SpeechListener speechListener) {
        listener = speechListener;
        synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setContext(activity.getApplicationContext());
        // The listener is installed before initTts, so any report the engine makes during start-up
        // already reaches it.
        synthesizer.setSpeechSynthesizerListener(synthesizerListener);
        // Only a result of 0 counts as ready; any other value is reported to the listener as not
        // ready.
        int result = synthesizer.initTts(TtsMode.MIX);
        listener.onInit(result == 0, false);
    }

    public int speak(String text) {
        // -1 here means no engine; any other value comes from the synthesizer.
        return synthesizer == null ? -1 : synthesizer.speak(text);
    }

    public int batchSpeak(List<SpeechSynthesizeBag> bags) {
        return synthesizer == null ? -1 : synthesizer.batchSpeak(bags);
    }

    public void pause() {
        if (synthesizer != null) {
            synthesizer.pause();
        }
    }

    public void resume() {
        if (synthesizer != null) {
            synthesizer.resume();
        }
    }

    public void stop() {
        if (synthesizer != null) {
            synthesizer.stop();
        }
    }

    public void release() {
        if (synthesizer != null) {
            synthesizer.release();
            // Cleared so that later calls do nothing and speak returns -1; init must run again
            // before anything is read aloud.
            synthesizer = null;
        }
    }

    public void setSpeed(int speed) {
        if (synthesizer != null) {
            // The engine takes the speed as text, and the value is passed on unchecked.
            synthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, String.valueOf(speed));
        }
    }

    /** Speaker "0" female, "1" male, "3" and "4" the two emotional voices. */
    public void setSpeaker(String speaker) {
        if (synthesizer != null) {
            synthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, speaker);
        }
    }
}
