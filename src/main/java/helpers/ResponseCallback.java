package helpers;

/**
 * The type of HttpRequestTask's callback. The task casts it to PluginResultHandler before
 * answering, so it declares nothing.
 */
public interface ResponseCallback {
}
