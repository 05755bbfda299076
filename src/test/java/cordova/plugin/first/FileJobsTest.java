/*
 * Checks the file actions as the page sees them. writeF writes under external storage. shareFile
 * and viewFile save a data URL under the app's files folder and launch an intent with a
 * FileProvider URI. callvase reads a zip asset, and download enqueues a DownloadManager request.
 * Started intents and requests are read back through Robolectric shadows rather than run.
 */
package cordova.plugin.first;

import static cordova.plugin.first.JobsTest.error;
import static cordova.plugin.first.JobsTest.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import helpers.FileShareCallback;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** writeF, shareFile, viewFile, callvase and download, sent through the start as the page sends them. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    // "hola" in Base64, as a data URL
    static final String DATA_URL = "data:text/plain;base64,aG9sYQ==";

    @Test
    public void writeFWritesTextOrBase64UnderExternalStorage() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        File root = Environment.getExternalStorageDirectory();
        // The arguments are the relative path, the content and a flag; flag 1 writes the text
        // itself.
        assertEquals("1", ok(host.exec("writeF", "[\"docs/a.txt\", \"hola\", 1]")));
        assertArrayEquals("hola".getBytes(), Files.readAllBytes(new File(root, "docs/a.txt").toPath()));
        // shorter content over the file leaves nothing of the old
        assertEquals("1", ok(host.exec("writeF", "[\"docs/a.txt\", \"hi\", 1]")));
        assertArrayEquals("hi".getBytes(), Files.readAllBytes(new File(root, "docs/a.txt").toPath()));
        // Flag 0 treats the content as Base64, so "AAH/" must land as the bytes 0, 1 and 0xff.
        assertEquals("1", ok(host.exec("writeF", "[\"b.bin\", \"AAH/\", 0]")));
        assertArrayEquals(new byte[]{0, 1, (byte) 0xff}, Files.readAllBytes(new File(root, "b.bin").toPath()));
        // A path that climbs out with ".." is refused with a fixed message.
        assertEquals("\"Invalid file name.\"", error(host.exec("writeF", "[\"../x.txt\", \"hola\", 1]")));
    }

    @Test
    public void shareFileSavesAndSharesThroughAChooser() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // The arguments are the path under getFilesDir, the MIME type, the data URL and the
        // chooser title.
        assertEquals("1", ok(host.exec("shareFile", "[\"out/a.txt\", \"text/plain\", \"" + DATA_URL + "\", \"Send\"]")));
        assertArrayEquals("hola".getBytes(), Files.readAllBytes(new File(host.activity.getFilesDir(), "out/a.txt").toPath()));
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        // The started intent is the chooser, and the send intent rides inside it as EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI's authority is the package name plus ".provider", and the file's path follows
        // the provider root named files.
        assertEquals(Uri.parse("content://cordova.plugin.first.provider/files/out/a.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // "hi" over "hola"
        assertEquals("1", ok(host.exec("shareFile", "[\"out/a.txt\", \"text/plain\", \"data:text/plain;base64,aGk=\", \"Send\"]")));
        assertArrayEquals("hi".getBytes(), Files.readAllBytes(new File(host.activity.getFilesDir(), "out/a.txt").toPath()));
        // Here the error text names an exception rather than a fixed message like writeF's.
        assertTrue(error(host.exec("shareFile", "[\"../a.txt\", \"text/plain\", \"" + DATA_URL + "\", \"Send\"]")).contains("Exception"));
    }

    @Test
    public void viewFileSendsTheSavedFileToTheAppGiven() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // The arguments are the file name, the target app's package and the data URL.
        assertEquals("1", ok(host.exec("viewFile", "[\"v.txt\", \"com.example.viewer\", \"" + DATA_URL + "\"]")));
        Intent send = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Setting the package sends the intent straight to that app, with no chooser.
        assertEquals("com.example.viewer", send.getPackage());
        assertEquals(Uri.parse("content://cordova.plugin.first.provider/files/v.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // FileShareCallback's own viewer intent opens the file from its data
        new FileShareCallback(host.plugin, "text/plain").onSuccess(new File(host.activity.getFilesDir(), "v.txt"));
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        // That viewer intent carries the URI as its data, not as EXTRA_STREAM.
        assertEquals(Uri.parse("content://cordova.plugin.first.provider/files/v.txt"), view.getData());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void callvaseAnswersTheTextOfTheZipAssetsEntry() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // The arguments are the zip asset and the password; the answer is text read from inside
        // plants.zip.
        assertEquals("\"not this one\"", ok(host.exec("callvase", "[\"plants.zip\", \"key\"]")));
        // A missing asset answers the exception's text as an error.
        assertTrue(error(host.exec("callvase", "[\"none.zip\", \"key\"]")).contains("FileNotFoundException"));
    }

    @Test
    public void downloadEnqueuesTheRequestIntoDownloads() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // The arguments are the file name to save under and the URL.
        assertEquals("1", ok(host.exec("download", "[\"f.pdf\", \"https://x.example/f.pdf\"]")));
        DownloadManager manager = (DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Index 0 is the first request enqueued.
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse("https://x.example/f.pdf"), shadowOf(request).getUri());
        // The destination is f.pdf in the public Downloads folder.
        assertTrue(shadowOf(request).getDestination().toString().endsWith(Environment.DIRECTORY_DOWNLOADS + "/f.pdf"));
    }
}
