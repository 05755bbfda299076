/*
 * The constructor alone starts the request on its own thread, so it returns at once and the answer
 * comes later through callback; log writes a debug line.
 */
package helpers;

import android.util.Log;

/**
 * Starts an HTTP request on a new thread, and logs for the plugin*/
public final class HttpRequest {

    public HttpRequest(String url, String method, String[] keys, String[] values, PluginResultHandler callback){
        new Thread(new HttpRequestTask(url, keys, values, method, callback)).start();
    }

    /**
     * Logs the object's text under the class's name*/
    public static void log(Object msg, Class tag){
        Log.d(tag.getName(), String.valueOf(msg));
    }

}
