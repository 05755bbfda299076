/*
 * Reports how an operation ended: onSuccess carries any result object, onFile the made file or
 * null.
 */
package callbacks;

import java.io.File;

/**
 * The result of an operation: data on success, or the file it made*/
public interface ResultCallback {

    public void onSuccess(Object obj);

    /**
     * @param file the file made, or null when it could not be made*/
    public void onFile(File file);

}
