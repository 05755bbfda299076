/*
 * Robolectric tests that start the plugin inside CordovaHost and send one action at a time through
 * exec, with its arguments as a JSON array string, as the page would. exec returns the JavaScript
 * line that Cordova would run in the page. ok and error check that line's shape and cut out the
 * message, so each test compares only the result. Each test then checks what the action left
 * behind: the activity's window, a toast, the next started intent, saved preferences, or the
 * TextToSpeech and Geocoder shadows.
 */
package cordova.plugin.first;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowGeocodingService;

/** The jobs that answer at once, each sent through the start as the page sends it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /** The message of an OK answer from Cordova. */
    static String ok(String js) {
        // "true,1" is the success flag and the ordinal of Cordova's PluginResult.Status.OK.
        return message(js, "true,1");
    }

    /** The message of an error answer from Cordova. */
    static String error(String js) {
        // "false,9" is the failure flag and the ordinal of PluginResult.Status.ERROR, the status
        // that an exception in a job is answered with.
        return message(js, "false,9");
    }

    private static String message(String js, String status) {
        // The callback id must be cb followed by digits, and keepCallback must be false, so a job
        // that keeps its callback open fails here. js is the assertion message, so a failure shows
        // the whole line.
        assertTrue(js, js.matches("cordova\\.callbackFromNative\\('cb\\d+'," + status + ",\\[.*\\],false\\);"));
        // The first ",[" opens the message, because the id and status hold no bracket. For
        // example, cordova.callbackFromNative('cb1',true,1,["hi"],false); gives "hi" with its
        // quotes.
        return js.substring(js.indexOf(",[") + 2, js.lastIndexOf("],"));
    }

    @Test
    public void typeAndSourceAnswerTheArgument() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // type answers the Java class of the parsed JSON value, given as a JSON string, so 7
        // arrives as an Integer.
        assertEquals("\"java.lang.String\"", ok(host.exec("type", "[\"a\"]")));
        assertEquals("\"java.lang.Integer\"", ok(host.exec("type", "[7]")));
        assertEquals("\"hello\"", ok(host.exec("source", "[\"hello\"]")));
    }

    @Test
    public void orientationAndStatusBarColorChangeTheActivity() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // Plain actions answer 1 rather than an empty result, which is why so many checks compare
        // with "1".
        assertEquals("1", ok(host.exec("orientation", "[0]")));
        assertEquals(0, host.activity.getRequestedOrientation());
        View decor = host.activity.getWindow().getDecorView();
        // The second argument picks the icon style: 0 sets the light status bar flag, and 1 clears
        // it again, as the check that follows it shows.
        assertEquals("1", ok(host.exec("setStatusBarColor", "[\"#FF0000\", 0]")));
        assertEquals(Color.RED, host.activity.getWindow().getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility());
        assertEquals("1", ok(host.exec("setStatusBarColor", "[\"#000000\", 1]")));
        assertEquals(0, decor.getSystemUiVisibility());
    }

    @Test
    public void showToastsTheMessage() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        assertEquals("1", ok(host.exec("show", "[\"hi\"]")));
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activitiesAreStartedForSettingsMapsShareAndEmail() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        assertEquals("1", ok(host.exec("openSettings", "[\"android.settings.APPLICATION_DETAILS_SETTINGS\"]")));
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The data is a package: URI built from the app's own package name.
        assertEquals("package:cordova.plugin.first", settings.getDataString());

        assertEquals("1", ok(host.exec("map", "[\"geo:0,0?q=Lima\"]")));
        Intent map = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=Lima", map.getDataString());
        // The map intent is pinned to the Google Maps package, not left to a chooser.
        assertEquals("com.google.android.apps.maps", map.getPackage());

        assertEquals("1", ok(host.exec("shareText", "[\"some text\"]")));
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // shareText wraps its ACTION_SEND intent in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("some text", send.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("1", ok(host.exec("sendEmail", "[\"a b\", \"x&y\"]")));
        Intent mail = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Space becomes %20 and & becomes %26, so the body can't end the query early; the address
        // is fixed by the plugin.
        assertEquals("mailto:contact@mail.example?subject=a%20b&body=x%26y", mail.getDataString());
    }

    @Test
    public void getIntentDataAnswersTheLaunchIntent() throws Exception {
        // The launch intent given to start becomes the activity's intent, which getIntentData
        // reads back.
        Intent launch = new Intent(Intent.ACTION_SEND).setDataAndType(Uri.parse("https://x.example/a"), "text/plain");
        launch.putExtra(Intent.EXTRA_TEXT, "shared");
        JSONObject data = new JSONObject(ok(CordovaHost.start(launch).exec("getIntentData", "[]")));
        assertEquals("text/plain", data.getString("type"));
        assertEquals("https://x.example/a", data.getString("data"));
        assertEquals("shared", data.getString("text"));
    }

    @Test
    public void getIdAnswersBuildConfigAndDevice() throws Exception {
        JSONObject id = new JSONObject(ok(CordovaHost.start(null).exec("getId", "[]")));
        assertTrue(id.getBoolean("debug"));
        assertEquals("cordova.plugin.first", id.getString("pack"));
        assertEquals("1.0.0", id.getString("version"));
        assertEquals("First", id.getString("app_name"));
        assertEquals(35, id.getInt("sdk"));
        assertEquals(android.os.Build.MODEL, id.getString("model"));
        assertEquals(android.os.Build.MANUFACTURER, id.getString("marc"));
    }

    /**
     * savePref and getPref work through the same host, so the value must outlive the first call;
     * the second getPref argument is the fallback for an unknown key.
     */
    @Test
    public void getPrefAnswersTheSavedValueOrTheDefault() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        assertEquals("1", ok(host.exec("savePref", "[\"k\", \"v\"]")));
        assertEquals("\"v\"", ok(host.exec("getPref", "[\"k\", \"d\"]")));
        assertEquals("\"d\"", ok(host.exec("getPref", "[\"other\", \"d\"]")));
    }

    @Test
    public void getLocalAnswersTheFirstAddressOrNothing() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // With no address found, the answer is an empty JSON string, not null or an error.
        ShadowGeocodingService.addresses = Arrays.asList();
        assertEquals("\"\"", ok(host.exec("getLocal", "[-12.04, -77.04]")));
        Address lima = new Address(Locale.getDefault());
        lima.setCountryCode("PE");
        lima.setCountryName("Peru");
        lima.setAdminArea("Lima");
        lima.setSubAdminArea("Lima Province");
        lima.setLocality("Miraflores");
        // A blank second address follows Lima, so the fields would come out empty if any entry but
        // the first were read.
        ShadowGeocodingService.addresses = Arrays.asList(lima, new Address(Locale.getDefault()));
        JSONObject place = new JSONObject(ok(host.exec("getLocal", "[-12.04, -77.04]")));
        assertEquals("PE", place.getString("code"));
        assertEquals("Peru", place.getString("pais"));
        assertEquals("Lima", place.getString("depa"));
        assertEquals("Lima Province", place.getString("prov"));
        assertEquals("Miraflores", place.getString("city"));
    }

    @Test
    public void speakAnswersWhenDoneAtThePreferredRateAndSilentStops() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // The preference is set before onInit fires, because the rate is read at init.
        first.getPreferences(host.plugin).set("speedVoice", 1.5);
        TextToSpeech tts = host.plugin.textToSpeech;
        // Robolectric never calls onInit by itself, so the test fires it with SUCCESS.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // TextToSpeech stores the speech rate times 100 under "rate", so a speedVoice of 1.5
        // becomes 150.
        assertEquals(150, ReflectionHelpers.<Bundle>getField(tts, "mParams").getInt("rate"));
        assertEquals("1", ok(host.exec("speak", "[\"hola\"]")));
        assertEquals("hola", shadowOf(tts).getLastSpokenText());
        assertEquals("1", ok(host.exec("silent", "[]")));
        assertTrue(shadowOf(tts).isStopped());
    }
}
