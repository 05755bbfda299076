/*
 * Brings up a real Cordova stack inside Robolectric without CordovaActivity. start patches two
 * static caches, builds a bare activity, parses the app's config, creates the WebView and plugin
 * manager, and switches the bridge so that answers land in the WebView as evaluated JavaScript.
 * exec hands an action to PluginManager under a fresh callback id, and answer runs the main looper
 * and polls the last evaluated script until a new one appears. Tests must call start first.
 */
package cordova.plugin.first;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does CordovaActivity's part and no more. It builds the activity, boots Cordova's own
 * classes from res/xml/config.xml and sends actions as the page does, returning what Cordova sends
 * back to the page. Run alone (see README), it sends -Daction with the JSON array -Dargs and
 * prints the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {

    public AppCompatActivity activity;
    public CordovaInterfaceImpl cordova;
    public CordovaWebViewImpl webView;
    public PluginManager pluginManager;
    public first plugin;
    /**
     * Counts exec calls and gives the callback ids cb1, cb2 and so on, in order; the permission
     * test relies on this numbering.
     */
    private int calls;
    /**
     * Holds the script answer returned last, so a repeated poll is not taken for a new message.
     */
    private String last;

    public static CordovaHost start(Intent intent) throws Exception {
        // AppCompat's R classes are not here: give it its drawable manager before the activity
        Field instance = AppCompatDrawableManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // The manager is installed only while the field is null, so one that is already present is
        // kept.
        if (instance.get(null) == null) {
            AppCompatDrawableManager manager = new AppCompatDrawableManager();
            Field resources = AppCompatDrawableManager.class.getDeclaredField("mResourceManager");
            resources.setAccessible(true);
            resources.set(manager, ResourceManagerInternal.get());
            instance.set(null, manager);
        }
        // FileProvider caches its roots statically, while Robolectric gives each test new folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        CordovaHost host = new CordovaHost();
        host.activity = (intent == null ? Robolectric.buildActivity(AppCompatActivity.class)
                : Robolectric.buildActivity(AppCompatActivity.class, intent)).get();
        host.cordova = new CordovaInterfaceImpl(host.activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(host.activity);
        host.webView = new CordovaWebViewImpl(new SystemWebViewEngine(host.activity, parser.getPreferences()));
        // init loads the plugins listed in config.xml, and one of them must be named "first".
        host.webView.init(host.cordova, parser.getPluginEntries(), parser.getPreferences());
        host.pluginManager = host.webView.getPluginManager();
        host.cordova.onCordovaInit(host.pluginManager);
        Field queue = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        queue.setAccessible(true);
        // EvalBridgeMode: each message to the page is evaluated as JavaScript in the WebView
        ((org.apache.cordova.NativeToJsMessageQueue) queue.get(host.webView)).setBridgeMode(3);
        host.plugin = (first) host.pluginManager.getPlugin("first");
        return host;
    }

    /** Sends the action with its JSON arguments as the page does, and returns Cordova's answer. */
    public String exec(String action, String args) throws InterruptedException {
        // Each call gets the next id, so a later answer can be told apart from an earlier one.
        pluginManager.exec("first", action, "cb" + (++calls), args);
        return answer();
    }

    /** Waits up to 3 s for the next message that Cordova sends to the page; null when none came. */
    public String answer() throws InterruptedException {
        // 300 rounds of 10 ms make up the 3 s wait.
        for (int i = 0; i < 300; i++) {
            // idle runs the tasks posted to the main looper, which is where UI-thread work and
            // Cordova's evaluations happen.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf((WebView) webView.getView()).getLastEvaluatedJavascript();
            // A new message whose text equals the last one is not seen as new.
            if (js != null && !js.equals(last)) {
                last = js;
                return js;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        // Without -Daction and -Dargs it sends getLang with no arguments.
        System.out.println(start(null).exec(System.getProperty("action", "getLang"), System.getProperty("args", "[]")));
    }
}
