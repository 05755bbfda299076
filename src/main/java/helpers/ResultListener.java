package helpers;

/**
 * Two functions for success and error results
 * @see #onSuccess if result is fine. The args to be brought from the listener
 * @see #onError if result is an error. The args is the result of error*/
public interface ResultListener{

    /**
     * What obj holds depends on the implementation. PluginResultHandler in mode 0 expects an
     * Intent.
     */
    public void onSuccess(Object obj);

    public void onError(Object err);

}
