/*
 * Fills the helper's database file from an asset and opens it. run copies the asset called name
 * through copyAndOpen, which DatabaseAssetTask also uses for zip entries, and then answers rh with
 * 1, or with the exception if the asset, the copy or the opening fails.
 */
package dbcopy;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import helpers.DatabaseHelper;
import helpers.PluginResultHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the asset name to the helper's database file path, opens it into db.database and answers
 * 1, or answers the error*/
public final class DatabaseCopyTask implements Runnable {

    public final DatabaseHelper db;
    public final Context context;
    public final String name;
    public final PluginResultHandler rh;
    // the copy buffer's size in KiB
    public final int bufferSize;

    public DatabaseCopyTask(DatabaseHelper db, Context context, String name, PluginResultHandler rh, int bufferSize){
        this.db = db;
        this.context = context;
        this.name = name;
        this.rh = rh;
        this.bufferSize = bufferSize;
    }

    @Override
    public final void run(){
        try {
            copyAndOpen(context.getAssets().open(name), db, bufferSize);
            rh.onResult(1);
        } catch (Exception e) {
            rh.onError(e);
        }
    }

    /**
     * Copies the stream, which it closes, to db.getDatabaseFilePath() and opens that file into
     * db.database*/
    public static void copyAndOpen(InputStream input, DatabaseHelper db, int bufferSize) throws IOException {
        String path = db.getDatabaseFilePath();
        // Both streams close when this block ends, before openDatabase runs, so SQLite sees the
        // whole file; a file already at path is overwritten.
        try (InputStream in = input; OutputStream out = new FileOutputStream(path)) {
            // bufferSize counts KiB, so 4 gives a 4096-byte buffer.
            byte[] buf = new byte[bufferSize * 1024];
            int read;
            while ((read = in.read(buf)) >= 0) {
                out.write(buf, 0, read);
            }
        }
        // db.database is replaced only after a full copy; a failing copy throws before this line
        // and leaves the old value.
        db.database = SQLiteDatabase.openDatabase(path, null, DatabaseHelper.DEFAULT_FLAGS);
    }

}
