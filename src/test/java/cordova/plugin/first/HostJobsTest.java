/*
 * Covers the actions that wait on something outside the plugin: a started activity's result, a
 * permission grant, a local HTTP server or the WebView. Where the plugin starts an activity, the
 * test reads the request from the activity's shadow and feeds a result back through
 * CordovaInterfaceImpl with the same request code, then polls for the answer. An exec asserted
 * null has no immediate answer and costs answer's full 3 s wait.
 */
package cordova.plugin.first;

import static cordova.plugin.first.JobsTest.error;
import static cordova.plugin.first.JobsTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import helpers.HttpRequestTask;
import helpers.PluginResultHandler;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs answered by the host or a device: activity results, permissions, speech input, HTTP and
 * zoom. The test does the host's part through Cordova's own CordovaInterfaceImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {

    /** Delivers the result of the activity that the plugin started last, as the host does. */
    static String result(CordovaHost host, int resultCode, Intent data) throws Exception {
        // Takes the oldest intent started for a result; its request code routes the result to the
        // plugin that started it.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        host.cordova.onActivityResult(started.requestCode, resultCode, data);
        return host.answer();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoAnswersTheCameraBitmapAsBase64JpegOr0WhenCancelled() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // The argument is the JPEG quality, and nothing is answered until the camera returns.
        assertNull(host.exec("photo", "[80]"));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(host.activity).peekNextStartedActivityForResult().intent.getAction());
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // The answer is a quoted Base64 string, so the quotes are stripped before decoding.
        byte[] jpeg = Base64.decode(ok(result(host, Activity.RESULT_OK, new Intent().putExtra("data", bitmap))).replace("\"", ""), Base64.DEFAULT);
        // 0xff 0xd8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(4, decoded.getWidth());
        assertEquals(3, decoded.getHeight());
        host.exec("photo", "[80]");
        // A cancelled capture answers 0 as a success.
        assertEquals("0", ok(result(host, Activity.RESULT_CANCELED, null)));
    }

    @Test
    public void recognizeAnswersTheFirstTextOrSaysThereIsNoRecognizer() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // With no app resolving ACTION_RECOGNIZE_SPEECH, the plugin only shows a toast and never
        // answers.
        assertNull(host.exec("recognize", "[]"));
        assertEquals("Your Device Don't Support Speech Input", ShadowToast.getTextOfLatestToast());
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new android.content.pm.ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "Recognizer";
        // Registering a resolver makes the speech intent resolvable, so the second call starts it.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        assertNull(host.exec("recognize", "[]"));
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hola", "ola")));
        // Of the heard phrases, only the first, hola, is answered.
        assertEquals("\"hola\"", ok(result(host, Activity.RESULT_OK, heard)));
    }

    @Test
    public void requestFileAnswersAtOnceWhenGrantedElseAfterTheSettingsScreen() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // the device's storage volume
        ShadowEnvironment.addExternalDir("storage");
        // With all-files access allowed, the answer is 1 at once.
        assertEquals("1", ok(host.exec("requestFile", "[]")));
        // Denying the MANAGE_EXTERNAL_STORAGE op for this app makes the next call open the
        // settings screen instead.
        shadowOf(host.activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), host.activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertNull(host.exec("requestFile", "[]"));
        Intent settings = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // A package: URI aims the screen at this app.
        assertEquals("package:cordova.plugin.first", settings.getDataString());
        // The op is still denied, so this 1 follows the result code alone; a cancelled screen
        // gives 0.
        assertEquals("1", ok(result(host, Activity.RESULT_OK, null)));
        host.exec("requestFile", "[]");
        assertEquals("0", ok(result(host, Activity.RESULT_CANCELED, null)));
    }

    @Test
    public void checkAndRequestPermissionAnswerTheGrant() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // The plugin answers 1 for granted and 0 otherwise, unlike checkSelfPermission, where 0
        // means granted.
        assertEquals("0", ok(host.exec("checkPermission", "[\"android.permission.CAMERA\"]")));
        // The request gives no answer until the grant result arrives.
        assertNull(host.exec("requestPermission", "[\"android.permission.CAMERA\"]"));
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
        // a call that comes before the grant doesn't take its answer
        assertEquals("0", ok(host.exec("checkPermission", "[\"android.permission.CAMERA\"]")));
        // -1 is PERMISSION_DENIED; the result goes to cb2, the request's id, and not to cb3 of the
        // later check.
        host.cordova.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        // Cordova's message holds the callback id, success, status 1 for OK, the grant results
        // array, and no kept callback.
        assertEquals("cordova.callbackFromNative('cb2',true,1,[-1],false);", host.answer());
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("1", ok(host.exec("checkPermission", "[\"android.permission.CAMERA\"]")));
    }

    @Test
    public void getUrlFileAndRequestAnswerTheBody() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "line 1\nline 2".getBytes(StandardCharsets.UTF_8);
            // /missing answers 404, and every other path answers 200 with the same two-line body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            CordovaHost host = CordovaHost.start(null);
            // getUrlFile keeps the line break, while request joins the lines without one.
            assertEquals("\"line 1\\nline 2\"", ok(host.exec("getUrlFile", "[\"" + base + "/a.txt\"]")));
            assertEquals("\"line 1line 2\"", ok(host.exec("request", "[\"" + base + "/a.txt\", \"GET\"]")));
            // A 404 makes request answer the string null as a success.
            assertEquals("\"null\"", ok(host.exec("request", "[\"" + base + "/missing\", \"GET\"]")));
            // a request with parameters sends them first
            host.plugin.callbackContext = new CallbackContext("cb99", host.webView);
            // run is called directly, so the request completes on this thread; the method comes
            // after the keys and values.
            new HttpRequestTask(base + "/a.txt", new String[]{"q"}, new String[]{"1"}, "POST",
                    new PluginResultHandler(host.plugin, 2)).run();
            assertEquals("\"line 1line 2\"", ok(host.answer()));
            server.stop(0);
            // With the server stopped, getUrlFile answers a ConnectException as an error, while
            // request still answers null as a success.
            assertTrue(error(host.exec("getUrlFile", "[\"" + base + "/a.txt\"]")).contains("ConnectException"));
            assertEquals("\"null\"", ok(host.exec("request", "[\"" + base + "/a.txt\", \"GET\"]")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void zoomTurnsOnZoomInThePluginsWebView() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // The answer is 1, and the WebView's settings show zoom on with the controls hidden.
        assertEquals("1", ok(host.exec("zoom", "[]")));
        WebSettings settings = ((WebView) host.webView.getView()).getSettings();
        assertTrue(settings.supportZoom());
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
    }
}
