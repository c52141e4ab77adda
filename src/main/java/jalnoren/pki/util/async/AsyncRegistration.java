/*
 * Redeclares close without IOException, so callers need no catch.
 */
package jalnoren.pki.util.async;

import java.io.Closeable;

public interface AsyncRegistration extends Closeable {
    
    @Override
    void close();
}
