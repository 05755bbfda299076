/*
 * Renders HTML to a PDF file without the print dialog. run builds a WebView, so it must be called
 * on a looper thread, and loads htmlString. onPageFinished passes the page's print adapter to
 * write, which lays it out and writes all pages into file. Every path through write ends in done,
 * so callback always hears back, with the file or with null. context, htmlString and file must be
 * set before run.
 */
package pdf;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import callbacks.ResultCallback;

import java.io.File;
import java.io.IOException;

/**
 * Turns htmlString into a PDF at file: loads it into a WebView on the main looper and, once the
 * page has loaded, writes it through the WebView's print adapter. The callback's onFile gets the
 * file, or null on failure, and printing goes back to false.
 */
public final class PdfPrinter implements Runnable {

    public static PdfPrinter instance;

    public ResultCallback callback;
    /**
     * It is held as Object and cast to Context in run, so it must be a Context by then.
     */
    public Object context;
    public String htmlString;
    public File file;
    /**
     * done clears it in a finally block, even when onFile throws; this class never sets it to
     * true.
     */
    public boolean printing;

    public PdfPrinter(ResultCallback callback){
        this.callback = callback;
    }

    @Override
    public final void run(){
        WebView webView = new WebView((Context) context);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                // Printing waits for this callback so the adapter sees the loaded page; the file's
                // name becomes the print job's name.
                write(view.createPrintDocumentAdapter(file.getName()));
            }
        });
        // With a null base URL, relative links in htmlString have no page to resolve against.
        webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
    }

    private void write(final PrintDocumentAdapter adapter){
        // A4 paper, a 600 by 600 dpi resolution whose id and label are "pdf", and no margins, so
        // the content fills the sheet.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        // The adapter is driven directly, with no old attributes, no cancellation signal and no
        // extras.
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback(){
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed){
                final ParcelFileDescriptor destination;
                try {
                    // MODE_TRUNCATE drops the tail of an older, longer file; an open that fails
                    // ends with null.
                    destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException e) {
                    done(null);
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback(){
                            @Override
                            public void onWriteFinished(PageRange[] pages){
                                // The descriptor is closed before done, so the file is complete
                                // when the callback reads it.
                                close(destination);
                                done(file);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error){
                                close(destination);
                                done(null);
                            }

                            @Override
                            public void onWriteCancelled(){
                                close(destination);
                                done(null);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error){
                done(null);
            }

            @Override
            public void onLayoutCancelled(){
                done(null);
            }
        }, null);
    }

    /**
     * An error while closing is dropped, so done still runs afterward.
     */
    private static void close(ParcelFileDescriptor destination){
        try {
            destination.close();
        } catch (IOException ignored) {}
    }

    private void done(File result){
        try {
            callback.onFile(result);
        } finally {
            printing = false;
        }
    }

}
