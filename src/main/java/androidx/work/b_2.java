package androidx.work;

import android.util.Log;

import helpers.HttpRequestTask;
import helpers.PluginResultHandler;

/**
 * Starts an HTTP request on a new thread, and logs for the plugin*/
public final class b_2 {

    public b_2(String url, String method, String[] keys, String[] values, PluginResultHandler callback){
        new Thread(new HttpRequestTask(url, keys, values, method, callback)).start();
    }

    /**
     * Logs the object's text under the class's name*/
    public static void j(Object msg, Class tag){
        Log.d(tag.getName(), String.valueOf(msg));
    }

}
