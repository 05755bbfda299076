/*
 * Runs a blocking HTTP request on whatever thread runs it and reports the outcome to a
 * PluginResultHandler. The key and value arrays are joined into the request body, which is written
 * only when there is at least one key. The body of a 200 response is read line by line and handed
 * on. Any other status hands on null, and so does an exception.
 */
package helpers;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpRequestTask implements Runnable {

    public final String url;
    /**
     * The two arrays are read as parallel lists, so values must have at least as many entries as
     * keys.
     */
    public final String[] keys, values;
    public final String method;
    public final ResponseCallback callback;

    /**
     * Request that sends keys and values as key=value pairs joined by '&' to url
     * and hands the response body, or null on failure, to the callback*/
    public HttpRequestTask(String url, String[] keys, String[] values, String method, PluginResultHandler callback){
        this.url = url;
        this.keys = keys;
        this.values = values;
        this.method = method;
        this.callback = callback;
    }

    @Override
    public final void run(){
        HttpURLConnection conn;
        StringBuffer response = null;
        String params = "";
        try{
            URL _url = new URL(url);
            HttpRequest.log("URL REQUEST : ".concat(url), HttpRequestTask.class);
            conn = (HttpURLConnection) _url.openConnection();
            // A connection or read that takes longer than 15 seconds throws, which leads to the
            // null result in the catch block.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod(method);
            if(keys.length > 0){
                for(int i = 0; i < keys.length; i++){
                    // Example: keys {"a","b"} with values {"1","2"} build "a=1&b=2"; the values
                    // are sent exactly as given.
                    params = params.concat(params == "" ? keys[i] + "=" + values[i] : "&" + keys[i] + "=" + values[i]);
                }
                HttpRequest.log("Data Requested : ".concat(params), HttpRequestTask.class);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(params.getBytes());
                os.flush();
                os.close();
            }
            int responseCode = conn.getResponseCode();
            HttpRequest.log("Response code: ".concat(responseCode+""), HttpRequestTask.class);
            // Any other status leaves response null, which the handler passes on as the text
            // "null".
            if(responseCode == HttpURLConnection.HTTP_OK){
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                response = new StringBuffer();
                String line;
                while((line = reader.readLine()) != null){
                    // Line breaks are dropped, so a body of "a\nb" arrives as "ab".
                    response.append(line);
                }
                reader.close();
            }
            conn.disconnect();

            // the callback is always a PluginResultHandler, which receives the response
            if(callback != null) ((PluginResultHandler) callback).onResult(response);
        }catch(Exception e){
            HttpRequest.log(e.toString(), HttpRequestTask.class);
            e.printStackTrace();
            // Called after the log, so the pending plugin call is still answered when the request
            // fails.
            if(callback != null) ((PluginResultHandler) callback).onResult(null);
        }
    }
}
