package jalnoren.pki.spi.bootstrap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Reads provider configuration from JVM system properties.
 */
final class SpiSystemProperties {

    private SpiSystemProperties() {
        throw new AssertionError("No instances.");
    }

    /**
     * Returns a new mutable map of every system property whose name starts with {@code prefix},
     * keyed by the name without the prefix. A property named exactly the prefix is skipped.
     */
    static Map<String, String> readPrefixed(final String prefix) {
        Objects.requireNonNull(prefix, "prefix");
        final Map<String, String> out = new HashMap<>();
        for (final String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                out.put(name.substring(prefix.length()), System.getProperty(name));
            }
        }
        return out;
    }
}
