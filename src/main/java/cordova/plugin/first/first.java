/*
 * Exposes device features to a Cordova web app through one plugin: files, preferences, SQLite
 * databases, geocoding, HTTP, sharing, PDF printing, text-to-speech, the camera and speech input.
 * Every JavaScript call enters execute, which picks a branch by action name and either replies at
 * once or hands the reply to a helper, handler or listener. State is shared through public fields:
 * callbackContext is the latest call, resultCallback receives the next activity result,
 * permissionCallback receives the next permission result, and database is the current helper used
 * by execSql. initialize must run before execute, because it sets context, activity and the speech
 * engine.
 */
package cordova.plugin.first;

import pdf.PdfPrinter;
import callbacks.ResultCallback;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import handlers.FileSaveCallback;
import handlers.PhotoResultListener;

import dbasset.DatabaseAssetTask;

import dbcopy.DatabaseCopyTask;

import helpers.DatabaseHelper;
import helpers.FileCallback;
import helpers.FileShareCallback;
import helpers.HttpRequest;
import helpers.KeyedInputStream;
import helpers.PluginResultHandler;
import helpers.ResultListener;
import helpers.TtsInitListener;
import helpers.UiTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import compat.PermissionHelper;

/**
 * Plugin entry point whose public fields are read and written by the helper, handler and listener
 * classes it creates.
 */
public class first extends CordovaPlugin {

    /**
     * Speech engine created in initialize and used by the speak and silent actions.
     */
    public TextToSpeech textToSpeech;
    /**
     * Replaced by each createDB, createDBF or createDBZ call; while it is null, execSql replies
     * "No database.".
     */
    public DatabaseHelper database = null;
    /**
     * Receives the next onActivityResult. It is set by photo, recognize and requestFileAccess, and
     * the last one set wins, since the request code is not checked.
     */
    public ResultListener resultCallback = null;
    /**
     * Overwritten at the start of every execute, so downloadFile and requestFileAccess answer
     * whichever call arrived last.
     */
    public CallbackContext callbackContext = null;
    /**
     * Set in initialize; every action that uses it needs initialize to have run.
     */
    public Context context = null;
    public Activity activity = null;
    /**
     * Last permission string given to requestPermission or checkPermission; afterwards it is only
     * logged.
     */
    public String permission = null;
    // the call that asked for a permission, answered when the grant comes
    public CallbackContext permissionCallback = null;

    /**
     * Joins the external storage root and the relative path with a slash, e.g. "docs/a.txt"
     * becomes "<root>/docs/a.txt". Nothing is normalized here; writeF checks the result with
     * isWithin.
     */
    public static String getExternalPath(String rel) {
        String baseDir = Environment.getExternalStorageDirectory().toString();
        return baseDir + "/" + rel;
    }
    /**
     * Queues the URL with the system DownloadManager, saving into the public Downloads directory
     * under name. Success 1 means the request was queued, not that the file has arrived. Any
     * exception, such as an unparsable URL, is sent as error text through the current
     * callbackContext.
     */
    public void downloadFile(String name, String url) {
        try{
            Uri fileUri = Uri.parse(url);
            DownloadManager.Request downloadRequest = new DownloadManager.Request(fileUri);
            downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadRequest.allowScanningByMediaScanner();
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(downloadRequest);
            callbackContext.success(1);
        }catch (Exception exce){
            callbackContext.error(String.valueOf(exce));
        }
    }
    /**
     * Path inside the app's private files directory; used by saveBase64File and its isWithin
     * check.
     */
    public String getFilesPath(String str){
        String baseDir = context.getFilesDir().toString();
        return baseDir + "/" + str;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The separator is
     * appended so that a sibling sharing the prefix is refused: base "/x/files" accepts
     * "/x/files/a/b.txt" but rejects "/x/files2/c" and "/x/files/../c". An IOException counts as
     * outside.
     */
    private static boolean isWithin(File base, String path) {
        try {
            String basePath = base.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(basePath) || target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Gives code outside the class access to the protected preferences field of a given instance.
     */
    public static CordovaPreferences getPreferences(first obj) {
        return obj.preferences;
    }
    /**
     * Logs the string form, so null is logged as "null", tagged with the context's class.
     */
    public void logDebug(Object d){
        HttpRequest.log(String.valueOf(d),cordova.getContext().getClass());
    }

    /**
     * Actions are matched by a chain of equals checks. Each known action returns true, and an
     * unknown one returns false, which Cordova reports to JavaScript as an invalid action. Some
     * branches leave the reply to a handler or listener they create.
     */
    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // Stored so the helpers and handlers built below can reply to this call.
        this.callbackContext = callbackContext;
        logDebug(action);
        logDebug(data);
        if (action.equals("zoom")) {
            // Runs UiTask on the UI thread, where view changes must happen; any reply is left to
            // that task.
            this.activity.runOnUiThread(new UiTask(this, 10));
            return true;
        } else if (action.equals("requestPermission")) {
            permission = data.getString(0);
            // Kept until a permission result arrives. The request code 0 is shared with
            // requestFileAccess, and both paths answer through this field.
            permissionCallback = callbackContext;
            cordova.requestPermission(this, 0, permission);
            return true;
        } else if (action.equals("checkPermission")) {
            permission = data.getString(0);
            boolean hasPerm = cordova.hasPermission(permission);
            // Replies 1 when granted and 0 otherwise.
            callbackContext.success(hasPerm?1:0);
            return true;
        } else if (action.equals("getLocal")) {
            double lat = data.getDouble(0);
            double lon = data.getDouble(1);
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(context, Locale.getDefault());
            try {
                // Asks for up to three matches but uses only the first. An empty list gives an
                // empty string. An IOException from the geocoder service becomes an error reply.
                addresses = geocoder.getFromLocation(lat, lon, 3);
                if (addresses.isEmpty()) {
                    callbackContext.success("");
                    return true;
                }
                // The JSON is built by string concatenation, so an absent field appears as the
                // text "null" in quotes, e.g. a missing locality gives "city":"null". If any value
                // contains a double quote, parsing fails and the reply holds only a
                // "JSONException" key.
                String respuesta = "{\"code\":\"" + addresses.get(0).getCountryCode() +
                        "\",\"pais\":\"" + addresses.get(0).getCountryName() +
                        "\",\"depa\":\"" + addresses.get(0).getAdminArea() +
                        "\",\"prov\":\"" + addresses.get(0).getSubAdminArea() +
                        "\",\"city\":\"" + addresses.get(0).getLocality()+"\"}";
                JSONObject json;
                try {
                    json = new JSONObject(respuesta);
                } catch (JSONException e) {
                    json = new JSONObject();
                    try {
                        json.put("JSONException", String.valueOf(e));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                callbackContext.success(json);
            } catch (IOException e) {
                callbackContext.error(String.valueOf(e));
            }
            return true;
        } else if (action.equals("writeF")) {
            String name = data.getString(0);
            String content = data.getString(1);
            // A value of 0 means the content is Base64 and gets decoded; any other value writes
            // the string's bytes in the platform default charset.
            int isBase64 = data.getInt(2);
            String baseDir = getExternalPath(name);
            // Refuses names that leave the external root, such as "../x", before any folder or
            // file is created.
            if (!isWithin(Environment.getExternalStorageDirectory(), baseDir)) {
                callbackContext.error("Invalid file name.");
                return true;
            }
            File fileForWrite = new File(baseDir);
            FileChannel channel;
            boolean exists = fileForWrite.exists();
            // An existing file is reused. Otherwise the parent folders are made, and createNewFile
            // runs only when the full path has a dot after its first character; RandomAccessFile
            // in "rw" mode creates a still-missing file anyway.
            if (exists) {
            } else if (!fileForWrite.exists()) {
                String pathCompliant = getExternalPath(name);
                // The folder is everything before the last slash, e.g. "<root>/docs/a.txt" gives
                // "<root>/docs".
                String folder = pathCompliant.substring(0, pathCompliant.lastIndexOf("/"));
                File folderNotExists = new File(folder);
                folderNotExists.mkdirs();
                if (pathCompliant.indexOf(".")>0) {
                    try {
                        new File(pathCompliant).createNewFile();
                    } catch (IOException ex) {
                        callbackContext.error(String.valueOf(ex));
                        return true;
                    }
                }
            }
            byte[] decodedString;
            if (isBase64==0) {
                decodedString = Base64.decode(content, Base64.DEFAULT);
            }else {
                Charset charset = Charset.defaultCharset();
                decodedString = content.getBytes(charset);
            }
            try {
                channel = new RandomAccessFile(getExternalPath(name), "rw").getChannel();
                // truncate drops any old tail, and mapping a READ_WRITE region grows a shorter
                // file, so the file always ends at exactly decodedString.length bytes. An old
                // 100-byte file written with 40 bytes ends at 40.
                channel.truncate(decodedString.length);
                // With no bytes there is nothing to map, and the file is left empty.
                if (decodedString.length==0){
                    channel.close();
                    callbackContext.success(1);
                }else {
                    MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_WRITE, 0, decodedString.length);
                    buf.put(decodedString);
                    channel.close();
                    callbackContext.success(1);
                }
            } catch (java.io.IOException ex) {
                callbackContext.error(String.valueOf(ex));
            }
            return true;
        } else if (action.equals("type")) {
            Object val = data.get(0);
            // Reports the Java type JSONArray produced, e.g. 5 gives java.lang.Integer, "a" gives
            // java.lang.String and an object gives org.json.JSONObject.
            String typeName = val.getClass().getName();
            callbackContext.success(typeName);
            return true;
        } else if (action.equals("source")) {
            // Echoes the first argument back as a string.
            String val = data.getString(0);
            callbackContext.success(val);
            return true;
        } else if (action.equals("orientation")) {
            // The raw integer goes straight to setRequestedOrientation, so it must be one of the
            // ActivityInfo screen orientation values.
            int orientation = data.getInt(0);
            Activity activity = this.cordova.getActivity();
            activity.setRequestedOrientation(orientation);
            callbackContext.success(1);
            return true;
        } else if (action.equals("openSettings")) {
            String name = data.getString(0);
            // The caller supplies the intent action, and the data URI names this app's package so
            // a per-app screen opens. Success is sent once startActivity returns; no result is
            // awaited.
            Intent settings = new Intent(name);
            settings.addCategory(Intent.CATEGORY_DEFAULT);
            settings.setData(Uri.parse("package:" + this.cordova.getContext().getPackageName()));
            cordova.getActivity().startActivity(settings);
            callbackContext.success(1);
            return true;
        } else if (action.equals("show")) {
            String message = data.getString(0);
            // Shows the message for the long toast duration.
            showToast(message);
            callbackContext.success(1);
            return true;
        } else if (action.equals("getIntentData")) {
            try {
                // Reads the intent that launched the activity. JSONObject.put removes a key whose
                // value is null, so missing parts are simply absent from the reply.
                Intent intent = cordova.getActivity().getIntent();
                JSONObject respuesta = new JSONObject();
                String data1 = intent.getDataString();
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                String intentType = intent.getType();
                respuesta.put("type", intentType);
                respuesta.put("data", data1);
                respuesta.put("text", sharedText);
                callbackContext.success(respuesta);
            } catch (Exception exx) {
                callbackContext.error(String.valueOf(exx));
            }
            return true;
        } else if (action.equals("map")) {
            String name = data.getString(0);
            Uri gmmIntentUri = Uri.parse(name);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Restricts the view intent to the one package named here, so no other app is offered
            // for the URI.
            mapIntent.setPackage("com.google.android.apps.maps");
            context.startActivity(mapIntent);
            callbackContext.success(1);
            return true;
        } else if (action.equals("setStatusBarColor")) {
            String color = data.getString(0);
            logDebug(color);
            int resp = data.getInt(1);
            // 0 sets the light status bar flag, which asks for dark icons; any other value
            // replaces the flags with SYSTEM_UI_FLAG_VISIBLE, clearing it. Color.parseColor takes
            // forms like "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on anything
            // it cannot parse.
            if (resp==0) {
                cordova.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }else {
                cordova.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            cordova.getActivity().getWindow().setStatusBarColor(Color.parseColor(color));
            callbackContext.success(1);
            return true;
        } else if (action.equals("createDB")) {
            String name = data.getString(0);
            // The first argument is the name and the rest are statements, e.g. ["app.db","CREATE
            // TABLE a(x)","CREATE TABLE b(y)"] gives two statements. A name alone gives an empty
            // array.
            String[] statements = new String[data.length() - 1];
            for (int ii = 1; ii < data.length(); ++ii) {
                statements[ii - 1] = data.getString(ii);
            }
            Context context = cordova.getActivity().getApplicationContext();
            DatabaseHelper db = new DatabaseHelper(context, name,null, 1);
            db.databaseName = "lib/lib_native_android.so";
            db.context = context;
            db.createStatements = statements;
            // The writable handle is kept in db.database, and the helper becomes the plugin's
            // current database.
            db.database = db.getWritableDatabase();
            this.database = db;
            callbackContext.success(1);
            return true;
        } else if (action.equals("createDBF")) {
            String name = data.getString(0);
            Context context = cordova.getActivity().getApplicationContext();
            // Handler code 3 replies once the database has been opened or copied.
            PluginResultHandler rh = new PluginResultHandler(this, 3);
            DatabaseHelper db = new DatabaseHelper(context, name,null, 1);
            db.databaseName = "lib/lib_native_android.so";
            db.context = context;
            String pathOfficial = db.getDatabaseFilePath();
            File dbOfficialFinal = new File(pathOfficial);
            // A file already at the helper's path is opened directly with DEFAULT_FLAGS, and
            // success is reported at once; otherwise DatabaseCopyTask produces it.
            if (dbOfficialFinal.exists()) {
                db.database = SQLiteDatabase.openDatabase(pathOfficial, null, DatabaseHelper.DEFAULT_FLAGS);
                rh.onResult(1);
            } else {
                DatabaseCopyTask dc = new DatabaseCopyTask(db, context, name, rh, 4);
                // run() is called rather than start(), so the task runs on the current thread and
                // finishes before execute returns.
                new Thread(dc).run();
            }
            // Assigned on both paths, so execSql uses this helper from now on.
            this.database = db;
            return true;
        } else if (action.equals("createDBZ")) {
            String name = data.getString(0);
            String path = data.getString(1);
            Context context = cordova.getActivity().getApplicationContext();
            PluginResultHandler rh = new PluginResultHandler(this, 4);
            DatabaseHelper db = new DatabaseHelper(context, name,null, 1);
            db.databaseName = "lib/lib_native_android.so";
            db.context = context;
            DatabaseAssetTask dc = new DatabaseAssetTask(db, context, name, path, rh);
            // The asset task gets the name plus the second argument, and runs synchronously like
            // the copy above; its reply comes through handler code 4.
            new Thread(dc).run();
            this.database = db;
            return true;
        } else if (action.equals("execSql")) {
            String sql = data.getString(0);
            // An empty string is refused. Otherwise the helper's execute result is sent as a
            // string.
            if (sql == null || sql.length() <= 0 ) {
                callbackContext.error("Expected one non-empty string argument.");
            }else if (this.database != null) {
                callbackContext.success(this.database.execute(sql).toString());
            }else {
                callbackContext.error("No database.");
            }
            return true;
        }else if (action.equals("getId")) {
            JSONObject JSONresultado;
            try {
                // BuildConfig is found by reflection under the package name. If that class or a
                // field is missing, the reply is an empty object.
                Class clazz = Class.forName(this.activity.getPackageName() + ".BuildConfig");
                try {
                    JSONresultado = new JSONObject();
                    // debug is true only when BUILD_TYPE, lower-cased, equals "debug": "Debug"
                    // gives true and "release" gives false.
                    JSONresultado.put("debug", ((String) clazz.getField("BUILD_TYPE").get(null)).toLowerCase().equals("debug"));
                    JSONresultado.put("pack", clazz.getField("APPLICATION_ID").get(null));
                    JSONresultado.put("version", clazz.getField("VERSION_NAME").get(null));
                    JSONresultado.put("uid", Settings.Secure.getString(this.activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                    JSONresultado.put("app_name", this.context.getApplicationInfo().loadLabel(this.context.getPackageManager()).toString());
                    JSONresultado.put("sdk", android.os.Build.VERSION.SDK_INT);
                    JSONresultado.put("model", android.os.Build.MODEL);
                    JSONresultado.put("marc", android.os.Build.MANUFACTURER);
                } catch (JSONException e) {
                    // A JSONException is rethrown unchecked, while reflection failures below still
                    // reply with an empty object.
                    throw new RuntimeException(e);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                JSONresultado = new JSONObject();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                JSONresultado = new JSONObject();
            }catch (ClassNotFoundException e) {
                e.printStackTrace();
                JSONresultado = new JSONObject();
            }
            callbackContext.success(JSONresultado);
            return true;
        } else if (action.equals("savePref")) {
            String key = data.getString(0);
            String value = data.getString(1);
            Context context = cordova.getActivity().getApplicationContext();
            // Uses a private preferences file named after the package, which getPref reads. apply
            // updates memory at once and writes to disk in the background, so a following getPref
            // already sees the value.
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getPackageName(),Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            editor.apply();
            callbackContext.success(1);
            return true;
        } else if (action.equals("callvase")) {
            String name = data.getString(0);
            String password = data.getString(1);
            try {
                ZipInputStream zin;
                AssetManager am = cordova.getActivity().getAssets();
                InputStream fileStream = am.open(name);
                // The asset stream is wrapped in KeyedInputStream with the given password, and the
                // result is read as a zip archive.
                KeyedInputStream decryptedInputStream = new KeyedInputStream(fileStream, password);
                zin = new ZipInputStream(decryptedInputStream);
                // Each entry's lines are joined without line breaks, so "a\nb" arrives as "ab",
                // and the text is sent as a success result. An IOException at any point becomes an
                // error reply.
                while ((zin.getNextEntry()) != null) {
                    StringBuilder text = new StringBuilder();
                    InputStreamReader isr;
                    isr = new InputStreamReader(zin);
                    BufferedReader br = new BufferedReader(isr);
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                    callbackContext.success(String.valueOf(text));
                    zin.closeEntry();
                }
                zin.close();
            } catch (java.io.IOException ex) {
                callbackContext.error(String.valueOf(ex));
            }
            return true;
        } else if (action.equals("getPref")) {
            String key = data.getString(0);
            String defaul = data.getString(1);
            Context context = cordova.getActivity().getApplicationContext();
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getPackageName(),Context.MODE_PRIVATE);
            // Returns the default when the key is absent.
            String response = sharedPref.getString(key, defaul);
            callbackContext.success(response);
            return true;
        } else if (action.equals("getUrlFile")) {
            String urlFile = data.getString(0);
            URL url;
            try {
                url = new URL(urlFile);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int current = 0;
                // Copies the whole body into memory byte by byte, then decodes it as UTF-8. For an
                // error status, getInputStream throws an IOException, which becomes an error
                // reply.
                while ((current = bufferedInputStream.read()) != -1) {
                    byteArrayOutputStream.write(current);
                }
                String send = byteArrayOutputStream.toString("UTF-8");
                bufferedInputStream.close();
                urlConnection.disconnect();
                callbackContext.success(send);
            } catch (java.io.IOException ex) {
                callbackContext.error(String.valueOf(ex));
            }
            return true;
        } else if (action.equals("request")) {
            String url = data.getString(0);
            String method = data.getString(1);
            // Empty key and value arrays are passed, and the reply is left to handler code 2.
            String[] keys = new String[0];
            String[] values = new String[0];
            PluginResultHandler rh = new PluginResultHandler(this, 2);
            new HttpRequest(url, method, keys, values, rh);
            return true;
        }else if (action.equals("shareText")) {
            String title = data.getString(0);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that may not be an
            // activity.
            context.startActivity(Intent.createChooser(intent,"Seleccionar"));
            callbackContext.success(1);
            return true;
        }else if (action.equals("shareP")) {
            String title = data.getString(0);
            String html = data.getString(1);
            String mimeType = data.getString(2);
            // shareP and printP both render HTML to PDF; they differ only in the callback:
            // FileShareCallback with the MIME type here, handler code 5 in printP.
            this.printHtmlToPdf(title, html, new FileShareCallback(this, mimeType));
            return true;
        }else if (action.equals("printP")) {
            String title = data.getString(0);
            String html = data.getString(1);
            this.printHtmlToPdf(title, html, new PluginResultHandler(this, 5));
            return true;
        }else if (action.equals("shareFile")) {
            String name = data.getString(0);
            String mimeType = data.getString(1);
            String content = data.getString(2);
            String title = data.getString(3);
            // shareFile and viewFile both save Base64 content into the files directory, then pass
            // the file to FileSaveCallback with a MIME type and title, or to FileShareCallback
            // with a MIME type.
            this.saveBase64File(name, content, new FileSaveCallback(this, mimeType, title));
            return true;
        }else if (action.equals("viewFile")) {
            String name = data.getString(0);
            String mimeType = data.getString(1);
            String content = data.getString(2);
            this.saveBase64File(name, content, new FileShareCallback(this, mimeType));
            return true;
        }else if (action.equals("speak")) {
            String text = data.getString(0);
            // QUEUE_ADD appends after any pending speech instead of interrupting it. No reply is
            // sent here; silent stops the queue.
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
            return true;
        }else if (action.equals("sendEmail")) {
            String name = data.getString(0);
            String message = data.getString(1);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // Subject and body are percent-encoded. Success is sent before the mail activity
            // starts.
            intent.setData(Uri.parse("mailto:contact@mail.example?subject="+Uri.encode(name)+"&body="+Uri.encode(message)));
            callbackContext.success(1);
            cordova.getActivity().startActivity(intent);
            return true;
        }else if (action.equals("silent")) {
            textToSpeech.stop();
            callbackContext.success(1);
            return true;
        }else if (action.equals("getLang")) {
            // Replies with the language code of the device locale, e.g. "en".
            String currentLanguage = Locale.getDefault().getLanguage();
            callbackContext.success(currentLanguage);
            return true;
        }else if (action.equals("requestFile")) {
            this.requestFileAccess();
            return true;
        }else if (action.equals("download")) {
            this.downloadFile(data.getString(0),data.getString(1));
            return true;
        }else if (action.equals("photo")) {
            int resolution = data.getInt(0);
            // The resolution goes to PhotoResultListener, which receives the camera result through
            // onActivityResult under request code 1.
            this.resultCallback = new PhotoResultListener(this,resolution);
            Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cordova.startActivityForResult(this,camera_intent,1);
            return true;
        }else if (action.equals("recognize")) {
            // Handler code 0 is installed before the recognizer starts, so it receives the speech
            // result.
            this.resultCallback = new PluginResultHandler(this,0);
            this.startSpeechRecognition();
            return true;
        }
        return false;
    }

    /**
     * Uses the free-form model and the device locale. resolveActivity checks that a recognizer
     * exists; without one, only a toast is shown and the call gets no reply.
     */
    public void startSpeechRecognition(){
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        if(intent.resolveActivity(cordova.getActivity().getPackageManager())!=null){
            cordova.startActivityForResult(this, intent, 1);
        }else {
            showToast("Your Device Don't Support Speech Input");
        }
    }
    /**
     * req must look like "prefix,payload", and only the piece after the first comma is decoded;
     * without a comma, params[1] throws ArrayIndexOutOfBoundsException. A path outside the files
     * directory gives onFile(null). The file is written with the same truncate-and-map steps as
     * writeF: a completed write gives onFile(file), and an IOException gives onFile(null).
     */
    public void saveBase64File(String name,String req,FileCallback callback) {
        String[] params = req.split(",");
        byte[] decodedString = Base64.decode(params[1], Base64.DEFAULT);
        HttpRequest.log(decodedString,context.getClass());
        if (!isWithin(context.getFilesDir(), getFilesPath(name))) {
            callback.onFile(null);
            return;
        }
        File fileForWrite = new File(getFilesPath(name));
        boolean exists = fileForWrite.exists();
        FileChannel channel;
        if (!exists) {
            String pathCompliant = getFilesPath(name);
            String folder = pathCompliant.substring(0, pathCompliant.lastIndexOf("/"));
            File folderNotExists = new File(folder);
            folderNotExists.mkdirs();
            if (pathCompliant.indexOf(".")>0) {
                try {
                    new File(pathCompliant).createNewFile();
                } catch (IOException ex) {
                    HttpRequest.log(ex,this.getClass());
                }
            }
        }
        try {
            channel = new RandomAccessFile(getFilesPath(name), "rw").getChannel();
            channel.truncate(decodedString.length);
            // An empty payload leaves the file emptied and closed.
            if (decodedString.length==0){
                channel.close();
            }else {
                MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_WRITE, 0, decodedString.length);
                buf.put(decodedString);
                channel.close();
                callback.onFile(fileForWrite);
            }
        } catch (java.io.IOException ex) {
            HttpRequest.log(ex,context.getClass());
            callback.onFile(null);
        }
    }
    public void printHtmlToPdf(String name,String html, ResultCallback callback) {
        PdfPrinter printer;
        // One PdfPrinter is shared by all calls. It is created under the class lock with the first
        // callback, and later jobs replace its callback below.
        synchronized (PdfPrinter.class) {
            if (PdfPrinter.instance == null) {
                PdfPrinter.instance = new PdfPrinter(callback);
            }
            printer = PdfPrinter.instance;
        }
        // The file name is name, then a local timestamp in yyyyMMdd_HHmmss form, then ".pdf", in
        // the app files directory. The stamp has one-second resolution, so two jobs with the same
        // name in one second share a file.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date(System.currentTimeMillis());
        StringBuffer buffer = new StringBuffer();
        buffer.append(name)
                .append(simpleDateFormat.format(date))
                .append(".pdf");
        String fileName = buffer.toString();
        File f = new File(context.getFilesDir(), fileName);
        Context printContext = this.context;
        if (printContext == null) {
            throw new IllegalArgumentException("context can't be null");
        }
        if (html == null) {
            throw new IllegalArgumentException("htmlString can't be null");
        }
        // A new job only starts when no other one is running.
        if (!printer.printing) {
            printer.callback = callback;
            printer.context = printContext;
            printer.htmlString = html;
            printer.file = f;
            printer.printing = true;
            // Runs the printer on the main thread's looper.
            new Handler(((Context) printer.context).getMainLooper()).post(printer);
        }
    }
    /**
     * Uses the application context and the long toast duration.
     */
    public void showToast(Object msj){
        Toast.makeText(cordova.getActivity().getApplicationContext(), String.valueOf(msj), Toast.LENGTH_LONG).show();
    }
    /**
     * Cordova calls this once before any execute. The speech engine starts asynchronously and
     * notifies TtsInitListener when it is ready.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.activity = cordova.getActivity();
        this.context = cordova.getContext();
        this.textToSpeech =new TextToSpeech(cordova.getActivity(), new TtsInitListener(this));
    }

    /**
     * Installs handler code 1 before any screen opens. On API 30 and above it checks all-files
     * access; below that it needs both read and write storage permissions. When access is already
     * there, it replies 1 at once.
     */
    public void requestFileAccess(){
        resultCallback = new PluginResultHandler(this,1);
        int api = Build.VERSION.SDK_INT;
        if (api >= Build.VERSION_CODES.R) {
            if (android.os.Environment.isExternalStorageManager()) {
                callbackContext.success(1);
                return;
            }
        }else {
            int read = PermissionHelper.check(cordova.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            int write = PermissionHelper.check(cordova.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(read==PackageManager.PERMISSION_GRANTED&&write==PackageManager.PERMISSION_GRANTED){
                callbackContext.success(1);
                return;
            }
        }
        if (api >= Build.VERSION_CODES.R) {
            try {
                // Opens the per-app all-files access screen; if that fails, it opens the general
                // screen. Both use request code 0 and are answered in onActivityResult.
                Intent settings = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                settings.addCategory(Intent.CATEGORY_DEFAULT);
                settings.setData(Uri.parse("package:" + cordova.getContext().getPackageName()));
                cordova.startActivityForResult(this, settings, 0);
            } catch (Exception ex) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                cordova.startActivityForResult(this, intent, 0);
            }
        } else {
            // Below API 30, asks for write permission; the answer arrives in
            // onRequestPermissionResult through permissionCallback.
            permissionCallback = callbackContext;
            cordova.requestPermission(this, 0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult");
        if (resultCode == Activity.RESULT_OK) {
            this.resultCallback.onSuccess(data);
        }else {
            this.resultCallback.onError(data);
        }
    }

    /**
     * Replies with the first grant result, 0 for granted and -1 for denied. An empty array, as
     * from an interrupted request, is treated as denied.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        logDebug("onRequestPermissionResult");
        logDebug(this.permission);
        permissionCallback.success(grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        logDebug("onRequestPermissionsResult");
        logDebug(this.permission);
        permissionCallback.success(grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);
    }
}
