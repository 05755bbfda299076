/*
 * Receives the outcome of a file save: the file, or null on failure.
 */
package helpers;

import java.io.File;

/**
 * Receives a saved file, or null when it could not be saved*/
public interface FileCallback {

    public void onFile(File file);

}
