package helpers;

import android.speech.tts.TextToSpeech;

import cordova.plugin.first.first;

public final class TtsInitListener implements TextToSpeech.OnInitListener {

    public TtsInitListener(first owner){
        this.plugin = owner;
    }

    public final first plugin;

    /**
     * Identifier of voice status
     * @param status -1 is error, any other value means the engine is ready*/
    @Override
    public final void onInit(int status) {
        // Any status other than ERROR (-1) is treated as a ready engine.
        if(status != TextToSpeech.ERROR){
            plugin.textToSpeech.setPitch(0.6f);
            // Pitch is fixed at 0.6. The rate comes from the stored "speedVoice" value, defaulting
            // to 1.0.
            plugin.textToSpeech.setSpeechRate((float) first.getPreferences(plugin).getDouble("speedVoice", 1.0));
            plugin.textToSpeech.setOnUtteranceProgressListener(new SpeechProgressListener(this));
        }else{
            // Only a toast is shown. No callback answer is sent.
            plugin.showToast("No se puede establecer el servicio de Texto a voz");
        }
    }

}
