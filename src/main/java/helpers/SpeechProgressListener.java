/*
 * Answers the plugin's pending call with 1 whenever an utterance finishes, and ignores start and
 * error events.
 */
package helpers;

import android.speech.tts.UtteranceProgressListener;

public final class SpeechProgressListener extends UtteranceProgressListener {

    public SpeechProgressListener(TtsInitListener owner){
        this.owner = owner;
    }

    public final TtsInitListener owner;

    @Override
    public final void onStart(String s) {}

    @Override
    public final void onDone(String s) {
        // The callback context is read from the plugin when speech ends, so it answers whichever
        // call is current at that moment.
        owner.plugin.callbackContext.success(1);
    }

    @Override
    public final void onError(String s) {}

}
