package androidx.activity;

import android.webkit.WebSettings;
import android.webkit.WebView;

import cordova.plugin.first.first;

/**
 * Work for the UI thread; mode selects it, as in PluginResultHandler*/
public final class d_2 implements Runnable {

    public final first plugin;
    public final int mode;

    public d_2(first owner, int mode){
        this.plugin = owner;
        this.mode = mode;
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
                plugin.callbackContext.success(1);
                break;
        }
    }

}
