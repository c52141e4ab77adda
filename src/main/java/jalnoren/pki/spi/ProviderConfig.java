/*
 * Names a backend and carries its string properties, wrapped read-only in the constructor; get
 * gives an empty Optional for an absent key.
 */
package jalnoren.pki.spi;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record ProviderConfig(String backendId, Map<String, String> properties) {

    public ProviderConfig {
        Objects.requireNonNull(backendId, "backendId");
        Objects.requireNonNull(properties, "properties");
        if (backendId.isBlank()) {
            throw new IllegalArgumentException("backendId must not be blank");
        }
        properties = Collections.unmodifiableMap(properties);
    }

    public Optional<String> get(String key) {
        Objects.requireNonNull(key, "key");
        return Optional.ofNullable(properties.get(key));
    }

    public String require(String key) {
        Objects.requireNonNull(key, "key");
        var v = properties.get(key);
        // A key present with a blank value, such as "  ", is rejected just like a missing key.
        if (v == null || v.isBlank()) {
            throw new IllegalArgumentException("Missing required config key: " + key);
        }
        return v;
    }
}
