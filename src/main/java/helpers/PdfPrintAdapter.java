package helpers;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A print adapter that sends the file at filePath to the printer*/
public final class PdfPrintAdapter extends PrintDocumentAdapter{

    /**
     * Must be set before onWrite runs. The file is copied byte for byte without rendering, so it
     * must already be a printable PDF.
     */
    public String filePath;

    /**
     * Reports the document information to the print framework
     * @param oldAttributes attributes of the previous layout
     * @param newAttributes attributes of the new layout
     * @param cancellationSignal the signal to cancel the layout
     * @param callback the callback for the layout result
     * @param metadata metadata info*/
    @Override
    public final void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {
        // Respond to cancellation request
        if (cancellationSignal.isCanceled() ) {
            callback.onLayoutCancelled();
            return;
        }

        // Return print information to print framework
        PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(" file name");
                // The page count is unknown because the file is never parsed.
                builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                        .build();
        // Reporting a change whenever the attributes differ makes the framework call onWrite again
        // for the new layout.
        callback.onLayoutFinished(builder.build(), !newAttributes.equals(oldAttributes));
    }

    /**
     * Copies the file into the print destination
     * @param pages pages to be printed
     * @param destination file to be written
     * @param cancellationSignal the signal to cancel the write
     * @param callback the callback for the write result*/
    @Override
    public final void onWrite(PageRange[] pages,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        InputStream input = null;
        OutputStream output = null;

        try {
            File file = new File(filePath);
            input = new FileInputStream(file);
            output = new FileOutputStream(destination.getFileDescriptor());

            byte[] buf = new byte[16384];
            int bytesRead;

            // Cancellation is checked after each 16 KiB read, so the chunk read when cancel
            // arrives is not written.
            while ((bytesRead = input.read(buf)) >= 0 && !cancellationSignal.isCanceled()) {
                output.write(buf, 0, bytesRead);
            }

            // A partly written destination is reported as cancelled, not finished.
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }

            // ALL_PAGES is reported whatever pages were asked for, because the whole file is
            // copied.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception e) {
            // A missing file or unset filePath ends here. The reported message may be null.
            callback.onWriteFailed(e.getMessage());
        } finally {
            // Runs on every path, including the early return after cancellation.
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException ignored) {}
        }
    }

}
