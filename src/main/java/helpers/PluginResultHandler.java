package helpers;

import android.content.Context;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.speech.RecognizerIntent;

import cordova.plugin.first.first;

import java.io.File;
import java.util.ArrayList;

import callbacks.ResultCallback;

import org.apache.cordova.CallbackContext;

/**
 * Object that manages the results of the plugin's operations
 * @see ResultListener to manage success and error results
 * @see ResponseCallback to manage response result of connection
 * @see ResultCallback to manage the result of an operation
 * @param owner the plugin object
 * @param mode selects how results are answered*/
public final class PluginResultHandler implements ResultListener, ResponseCallback, ResultCallback {

    // 0 answers onSuccess with the first speech recognition result, other modes answer with 1
    public final int mode;
    public final first plugin;
    // the call that this handler answers, even when other calls come before it does
    public final CallbackContext callbackContext;

    public PluginResultHandler(first owner, int mode){
        this.mode = mode;
        this.plugin = owner;
        this.callbackContext = owner.callbackContext;
    }

    /**
     * creates new callback result
     * @param ref the data of the result*/
    @Override
    public final void onSuccess(Object ref){
        // Mode 0 expects an Intent whose EXTRA_RESULTS holds at least one entry.
        switch(mode){
            case 0:
                Intent data = (Intent) ref;
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                callbackContext.success(result.get(0));
                break;
            default:
                callbackContext.success(1);
        }
    }

    /**
     * shows the error and answers with 0
     * @param err the error or string to show*/
    @Override
    public final void onError(Object err){
        // In both branches the error is only shown, and the call is answered through success with
        // 0 rather than through error.
        switch(mode){
            case 0:
                plugin.showToast(err);
                callbackContext.success(0);
                break;
            default:
                plugin.showToast(err);
                callbackContext.success(0);
        }
    }

    /**
     * Response to result
     * @param res result of the operation*/
    public final void onResult(Object res){
        // Every mode answers the same way. A null result, such as a failed HTTP request, is sent
        // as the text "null".
        switch(mode){
            case 2:
                callbackContext.success(String.valueOf(res));
                break;
            case 3:
                callbackContext.success(String.valueOf(res));
                break;
            default:
                callbackContext.success(String.valueOf(res));
        }
    }

    /**
     * @param file to print*/
    @Override
    public final void onFile(File file){
        // Prints with default attributes. Answers 1 once the job is handed to PrintManager, before
        // the adapter writes anything.
        PrintManager printManager = (PrintManager) plugin.context.getSystemService(Context.PRINT_SERVICE);
        try {

            String jobName = file.getName();
            String path = file.getAbsolutePath();
            PrintAttributes attributes = new PrintAttributes.Builder().build();
            PdfPrintAdapter adapter = new PdfPrintAdapter();
            adapter.filePath = path;
            printManager.print(jobName, adapter, attributes);
            callbackContext.success(1);
        } catch (Exception e) {
            plugin.logDebug(e);
            callbackContext.error(String.valueOf(e));
        }
    }

}
