/*
 * Fills the helper's database from one entry of a zipped asset, off the caller's thread. It walks
 * the zip stream to the entry called name and hands the stream, sitting at that entry, to
 * DatabaseCopyTask.copyAndOpen, which copies and opens it. Any failure goes to rh.onError instead
 * of a result, a missing asset or entry included.
 */
package dbasset;

import android.content.Context;

import dbcopy.DatabaseCopyTask;

import helpers.DatabaseHelper;
import helpers.PluginResultHandler;

import java.io.FileNotFoundException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Takes the entry name out of the zip asset at path into the helper's database file path, opens it
 * into db.database and answers 1, or answers the error*/
public final class DatabaseAssetTask implements Runnable {

    public final DatabaseHelper db;
    public final Context context;
    public final String name;
    public final String path;
    public final PluginResultHandler rh;

    public DatabaseAssetTask(DatabaseHelper db, Context context, String name, String path, PluginResultHandler rh){
        this.db = db;
        this.context = context;
        this.name = name;
        this.path = path;
        this.rh = rh;
    }

    @Override
    public final void run(){
        try {
            ZipInputStream zin = new ZipInputStream(context.getAssets().open(path));
            ZipEntry entry;
            // Stops at the first exact name match, which leaves the stream at that entry's data;
            // skipped entries are closed to move past them.
            while ((entry = zin.getNextEntry()) != null && !entry.getName().equals(name)) {
                zin.closeEntry();
            }
            if (entry == null) {
                zin.close();
                throw new FileNotFoundException(name + " in " + path);
            }
            // ZipInputStream reads return -1 at the end of the current entry, so only this entry's
            // bytes are copied; copyAndOpen also closes zin.
            DatabaseCopyTask.copyAndOpen(zin, db, 4); // a 4 KiB buffer, as createDBF asks
            rh.onResult(1);
        } catch (Exception e) {
            rh.onError(e);
        }
    }

}
