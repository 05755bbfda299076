package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for Android's print spooler (a host part): Robolectric's PrintManager records no job.
 * This one takes each job and drives its adapter's onLayout and onWrite into a new file, kept in
 * output for a test to read. It gives no PrintJob back.
 */
@Implements(PrintManager.class)
public class ShadowPrintSpooler {

    /** The file that the last job's adapter wrote, once it has finished. */
    public static File output;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        // Start, layout, write and finish all run here at once; in Android the print system drives
        // them later.
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                try {
                    File file = File.createTempFile("spooled", ".pdf");
                    ParcelFileDescriptor destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    output = file;
                                }
                            });
                    destination.close();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, new Bundle());
        adapter.onFinish();
        // Android's PrintManager.print returns a PrintJob, but this stub always returns null.
        return null;
    }
}
