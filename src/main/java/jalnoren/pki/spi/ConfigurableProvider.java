/*
 * Builds a T from a ProviderConfig; the default validation checks only that the config's backendId
 * equals id().
 */
package jalnoren.pki.spi;

import java.util.Objects;
import java.util.Set;

public interface ConfigurableProvider<T> {

    String id();

    Set<String> supportedKeys();

    default void validateConfig(ProviderConfig config) {
        Objects.requireNonNull(config, "config");
        if (!(id().equals(config.backendId()))) {
            throw new IllegalArgumentException("ProviderConfig backendId mismatch.");
        }
    }

    T allocate(ProviderConfig config);

}
