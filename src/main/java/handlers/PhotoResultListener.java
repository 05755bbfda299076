/*
 * Turns the camera's result into the call's answer. onSuccess compresses the returned thumbnail to
 * JPEG and answers it as one Base64 string, while onError shows a toast and answers a plain 0 as
 * success.
 */
package handlers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import cordova.plugin.first.first;

import helpers.ResultListener;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;

/**
 * Answers the camera's picture as a Base64 JPEG of the quality given*/
public final class PhotoResultListener implements ResultListener {

    public final first plugin;
    // the JPEG quality, 0 to 100
    public final int resolution;
    // the call that this listener answers
    public final CallbackContext callbackContext;

    public PhotoResultListener(first owner, int resolution){
        this.plugin = owner;
        this.resolution = resolution;
        this.callbackContext = owner.callbackContext;
    }

    /**
     * @param obj the camera's Intent, its bitmap in the extra "data"*/
    @Override
    public final void onSuccess(Object obj){
        Bitmap bitmap = ((Intent) obj).getParcelableExtra("data");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, resolution, out);
        // NO_WRAP keeps the Base64 free of line breaks, so the page receives a single unbroken
        // string.
        callbackContext.success(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
    }

    /**
     * shows the error and answers with 0, as PluginResultHandler does
     * @param err the error or string to show*/
    @Override
    public final void onError(Object err){
        plugin.showToast(err);
        // The answer goes through success, not error, so the page tells a failure by the value 0.
        callbackContext.success(0);
    }

}
