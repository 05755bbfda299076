/*
 * Shares a file once it has been saved. onFile wraps the file in a content URI from the app's
 * FileProvider and sends it through a chooser, then answers the call held at construction with 1,
 * or with the exception's text.
 */
package handlers;

import android.content.Intent;

import androidx.core.content.FileProvider;

import cordova.plugin.first.first;

import helpers.FileCallback;

import java.io.File;

import org.apache.cordova.CallbackContext;

/**
 * Shares a saved file through a chooser titled title, with the given MIME type*/
public final class FileSaveCallback implements FileCallback {

    public final first plugin;
    public final String mimeType;
    public final String title;
    // the call that this callback answers
    public final CallbackContext callbackContext;

    /**
     * callbackContext is copied now, so a later change to owner.callbackContext does not redirect
     * this answer.
     */
    public FileSaveCallback(first owner, String mimeType, String title){
        this.plugin = owner;
        this.mimeType = mimeType;
        this.title = title;
        this.callbackContext = owner.callbackContext;
    }

    /**
     * @param file to share; null answers the error*/
    @Override
    public final void onFile(File file){
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeType);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority is the package name plus ".provider"; getUriForFile throws for a file
            // outside the provider's roots or for a null file, and the catch answers that.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(plugin.context, plugin.context.getPackageName() + ".provider", file));
            Intent chooser = Intent.createChooser(shareIntent, title);
            // Starting an activity from a context that is not an Activity needs a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            plugin.context.startActivity(chooser);
            callbackContext.success(1);
        } catch (Exception e) {
            plugin.logDebug(e);
            callbackContext.error(String.valueOf(e));
        }
    }

}
