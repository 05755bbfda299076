/*
 * Runs plugin work that must touch the WebView on the UI thread. mode picks the job; only mode 10,
 * zoom, is handled, and it answers the captured call with 1.
 */
package helpers;

import android.webkit.WebSettings;
import android.webkit.WebView;

import cordova.plugin.first.first;

import org.apache.cordova.CallbackContext;

/**
 * Work for the UI thread; mode selects it, as in PluginResultHandler*/
public final class UiTask implements Runnable {

    public final first plugin;
    public final int mode;
    // the call that this work answers
    public final CallbackContext callbackContext;

    /**
     * callbackContext is taken now, while owner still holds the call that this task answers.
     */
    public UiTask(first owner, int mode){
        this.plugin = owner;
        this.mode = mode;
        this.callbackContext = owner.callbackContext;
    }

    @Override
    public final void run(){
        switch(mode){
            case 10:
                // zoom: turns on zoom in the plugin's WebView, with the controls hidden
                WebSettings settings = ((WebView) plugin.webView.getView()).getSettings();
                settings.setSupportZoom(true);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                callbackContext.success(1);
                break;
        }
    }

}
