/*
 * Holds an immutable, insertion-ordered map from attribute ids to value lists and answers
 * single-value and multi-value lookups over it. Instances come from of, which copies the caller's
 * map and each list. They also come from Builder, which collects entries and then calls of, so
 * both paths share the same null checks and copying.
 */
package jalnoren.pki.impl.framework.x509.bc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import jalnoren.pki.api.attr.AttributeId;
import jalnoren.pki.api.attr.AttributeSet;
import jalnoren.pki.api.attr.AttributeValue;

/**
 * Minimal AttributeSet implementation.
 *
 * <p>
 * This is intentionally simple and deterministic.
 */
public final class SimpleAttributeSet implements AttributeSet {

    private final Map<AttributeId, List<AttributeValue>> values;

    public SimpleAttributeSet() {
        // An empty set: get returns empty and getAll returns an empty list for every id.
        this.values = Map.of();
    }

    private SimpleAttributeSet(Map<AttributeId, List<AttributeValue>> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    public static SimpleAttributeSet of(Map<AttributeId, List<AttributeValue>> input) {
        Objects.requireNonNull(input, "input");
        Map<AttributeId, List<AttributeValue>> copy = new LinkedHashMap<>();
        for (Map.Entry<AttributeId, List<AttributeValue>> e : input.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                throw new IllegalArgumentException("Null key/value in attributes");
            }
            // List.copyOf snapshots each list and rejects null elements, so later changes to the
            // input do not carry over.
            copy.put(e.getKey(), List.copyOf(e.getValue()));
        }
        return new SimpleAttributeSet(copy);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Set<AttributeId> ids() {
        return values.keySet();
    }

    @Override
    public Optional<AttributeValue> get(AttributeId id) {
        Objects.requireNonNull(id, "id");
        List<AttributeValue> v = values.get(id);
        // An id mapped to an empty list reads as absent; otherwise the first value is returned.
        if (v == null || v.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(v.get(0));
    }

    @Override
    public List<AttributeValue> getAll(AttributeId id) {
        Objects.requireNonNull(id, "id");
        List<AttributeValue> v = values.get(id);
        // An unknown id yields an empty list, while a known id returns its stored immutable list,
        // which may be empty.
        if (v == null) {
            return List.of();
        }
        return v;
    }

    public static final class Builder {

        private final Map<AttributeId, List<AttributeValue>> map = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder put(AttributeId id, AttributeValue value) {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(value, "value");
            // Replaces any earlier values for the id with exactly one value, so calling put twice
            // with the same id keeps only the second value.
            map.put(id, List.of(value));
            return this;
        }

        public Builder putAll(AttributeSet set) {
            Objects.requireNonNull(set, "set");
            for (AttributeId id : set.ids()) {
                // Copies every id of the other set, replacing any list this builder already holds
                // for the same id and keeping the rest.
                map.put(id, List.copyOf(set.getAll(id)));
            }
            return this;
        }

        public SimpleAttributeSet build() {
            // of copies the builder's map again, so building twice, or changing the builder after
            // build, does not affect a set already built.
            return SimpleAttributeSet.of(map);
        }
    }
}
