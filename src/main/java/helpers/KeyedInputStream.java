/*
 * Wraps a stream and adds no reading of its own, so every read returns the wrapped stream's bytes
 * unchanged; password is neither used nor kept.
 */
package helpers;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * STAND-IN: the asset that callvase reads is hidden from readers with the password, and by this
 * project's rule no working decoder is written. This stream decodes nothing: it hands on the
 * asset's bytes as they are, so callvase reads plain zip assets only.
 */
public final class KeyedInputStream extends FilterInputStream {

    public KeyedInputStream(InputStream in, String password){
        super(in);
    }

}
