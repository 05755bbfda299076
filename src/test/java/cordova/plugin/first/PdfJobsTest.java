/*
 * Robolectric tests for the actions that build a PDF from HTML: printP saves it in the files
 * folder and prints it, and shareP saves it and sends it to another app. They rely on the renderer
 * and print spooler stubs, so the saved bytes can be compared with what was printed. Two tests
 * send jobs one after another to check that each answer goes to its own callback. write drives
 * PdfPrintAdapter.onWrite directly to check how it reports a cancelled or failed write.
 */
package cordova.plugin.first;

import static cordova.plugin.first.JobsTest.error;
import static cordova.plugin.first.JobsTest.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import helpers.PdfPrintAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowPrintSpooler;

/** printP and shareP through pdf.PdfPrinter, and PdfPrintAdapter's rules. */
@RunWith(RobolectricTestRunner.class)
public class PdfJobsTest {

    /** The one PDF in the files folder whose name starts with the title. */
    static File pdf(CordovaHost host, String title) {
        // Only names that start with the title and end in .pdf count, so other files in the folder
        // are ignored.
        File[] files = host.activity.getFilesDir().listFiles((dir, name) -> name.startsWith(title) && name.endsWith(".pdf"));
        assertEquals(1, files.length);
        // The name must be the title followed by eight digits, an underscore and six digits.
        assertTrue(files[0].getName().matches(title + "\\d{8}_\\d{6}\\.pdf"));
        return files[0];
    }

    @Test
    public void printPWritesThePdfAndPrintsIt() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        assertEquals("1", ok(host.exec("printP", "[\"Report\", \"<h1>Hello</h1>\"]")));
        byte[] written = Files.readAllBytes(pdf(host, "Report").toPath());
        // The renderer stub writes the page's text in a Tj operator, so <h1>Hello</h1> turns into
        // (Hello) Tj.
        assertTrue(new String(written, StandardCharsets.US_ASCII).contains("(Hello) Tj"));
        // The spooled bytes must equal the saved file, so the printer gets the written PDF and not
        // a second render.
        assertArrayEquals(written, Files.readAllBytes(ShadowPrintSpooler.output.toPath()));
    }

    @Test
    public void sharePSendsThePdfToThePackageGiven() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        assertEquals("1", ok(host.exec("shareP", "[\"Card\", \"<p>x</p>\", \"com.example.mail\"]")));
        Intent send = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("com.example.mail", send.getPackage());
        // The file is offered through the provider authority, the package name plus .provider,
        // under files/.
        assertEquals(Uri.parse("content://cordova.plugin.first.provider/files/" + pdf(host, "Card").getName()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aFailedJobAnswersAnErrorAndLetsTheNextJobRunWithItsOwnCallback() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // no such folder: the PDF can't be written, and null is handed on
        assertTrue(error(host.exec("printP", "[\"no/such/Report\", \"<p>x</p>\"]")).contains("NullPointerException"));
        // An empty package still answers OK, and a plain ACTION_SEND intent is started, with no
        // pinned target.
        assertEquals("1", ok(host.exec("shareP", "[\"Card\", \"<p>x</p>\", \"\"]")));
        assertEquals(Intent.ACTION_SEND, shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aJobStillWaitingAnswersItsOwnCallWhenAnotherCallCameMeanwhile() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // The jobs go straight to the plugin manager with their own callback ids, so getLang
        // arrives while printP still waits for its page to finish loading.
        host.pluginManager.exec("first", "printP", "cbPrint", "[\"Report\", \"<p>x</p>\"]");
        host.pluginManager.exec("first", "getLang", "cbLang", "[]");
        // The print answer must carry cbPrint even though cbLang came in later.
        assertEquals("cordova.callbackFromNative('cbPrint',true,1,[1],false);", host.answer());
    }

    /** What PdfPrintAdapter.onWrite reported for the file at path. */
    static String write(String path, boolean cancelled) throws Exception {
        PdfPrintAdapter adapter = new PdfPrintAdapter();
        adapter.filePath = path;
        CancellationSignal signal = new CancellationSignal();
        if (cancelled) signal.cancel();
        File out = File.createTempFile("out", ".pdf");
        // A one-element array lets the anonymous callback record which of its methods ran.
        String[] result = {null};
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE),
                signal, new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { result[0] = "finished"; }
                    @Override public void onWriteFailed(CharSequence error) { result[0] = "failed"; }
                    @Override public void onWriteCancelled() { result[0] = "cancelled"; }
                });
        // This stays null if onWrite called none of the callbacks.
        return result[0];
    }

    @Test
    public void pdfPrintAdapterReportsCancelledAndFailedWrites() throws Exception {
        File pdf = File.createTempFile("input", ".pdf");
        // The input file exists here, so only the cancelled signal can lead to a cancelled report.
        assertEquals("cancelled", write(pdf.getPath(), true));
        // A missing input file with no cancellation must be reported as failed.
        assertEquals("failed", write(pdf.getPath() + ".missing", false));
    }
}
