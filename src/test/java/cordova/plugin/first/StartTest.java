/*
 * Checks that Cordova starts the plugin from config with its activity and TextToSpeech, and that
 * getLang answers the device language.
 */
package cordova.plugin.first;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void cordovaStartsThePluginFromConfigAndGetLangAnswers() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        assertNotNull(host.plugin.textToSpeech);
        assertEquals(host.activity, host.plugin.activity);
        // The first call gets the id cb1, and the language comes from the default locale.
        assertEquals("cordova.callbackFromNative('cb1',true,1,[\"" + Locale.getDefault().getLanguage() + "\"],false);",
                host.exec("getLang", "[]"));
    }
}
