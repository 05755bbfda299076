/*
 * Turns a file into an Android intent and answers the plugin call that was pending when this
 * object was built. onSuccess opens the file in a viewer chosen by its MIME type. onFile sends it
 * through a share intent with a fixed recipient and subject. Both build the content URI from the
 * app's package name plus ".provider".
 */
package helpers;

import android.content.Intent;

import androidx.core.content.FileProvider;

import cordova.plugin.first.first;

import java.io.File;

import callbacks.ResultCallback;

import org.apache.cordova.CallbackContext;

public final class FileShareCallback implements ResultCallback, FileCallback {

    public final String mimeType;
    public final first plugin;
    // the call that this callback answers
    public final CallbackContext callbackContext;

    public FileShareCallback(first owner, String type){
        mimeType = type;
        plugin = owner;
        // Captured once here, so a later call on the plugin does not redirect this answer.
        callbackContext = owner.callbackContext;
    }

    /**
     * Response success of operation
     * @param obj the object with data*/
    @Override
    public final void onSuccess(Object obj){
        // A null result sends no answer, so the pending call stays open.
        if(obj == null) return;
        File file = (File) obj;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(plugin.context, plugin.context.getPackageName() + ".provider", file), mimeType);
        plugin.context.startActivity(intent);
        callbackContext.success(1);
    }

    /**
     * @param file to share*/
    @Override
    public final void onFile(File file){
        Intent shareIntent;
        try {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setType("*/*");
            // In this method the stored type is used as the target app's package; an empty value
            // lets any app that accepts the intent handle it.
            if(!mimeType.equals("")) shareIntent.setPackage(mimeType);
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"recipient@mail.example"});
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(plugin.context, plugin.context.getPackageName() + ".provider", file));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Asunto");
            plugin.context.startActivity(shareIntent);
            callbackContext.success(1);
        } catch (Exception e) {
            plugin.logDebug(e);
            // Any failure, such as a file outside the provider's paths, is logged and returned to
            // the caller as the exception text.
            callbackContext.error(String.valueOf(e));
        }
    }

}
