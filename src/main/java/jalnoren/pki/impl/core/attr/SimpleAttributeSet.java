/*
 * Holds an immutable, ordered list of entries, each pairing an id with its values. Lookups scan
 * that list, and the first entry with a matching id wins. The builder gathers values per id in an
 * insertion-ordered map, then turns each map pair into one entry.
 */
package jalnoren.pki.impl.core.attr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import jalnoren.pki.api.attr.AttributeId;
import jalnoren.pki.api.attr.AttributeSet;
import jalnoren.pki.api.attr.AttributeValue;

public record SimpleAttributeSet(List<Entry> entries) implements AttributeSet {
    public SimpleAttributeSet {
        if (entries == null) throw new IllegalArgumentException("entries must not be null");
        // List.copyOf detaches the list from the caller's copy and rejects null elements, so later
        // scans never meet a null entry.
        entries = List.copyOf(entries);
    }

    public SimpleAttributeSet() { this(List.of()); }

    // ---- Entry for multi-valued attributes ----
    public record Entry(AttributeId id, List<AttributeValue> values) {
        public Entry {
            if (id == null) throw new IllegalArgumentException("id must not be null");
            if (values == null) throw new IllegalArgumentException("values must not be null");
            values = List.copyOf(values);
        }
    }

    @Override
    public Set<AttributeId> ids() {
        // Duplicate ids collapse here, but Set.copyOf does not keep the entries' order in the
        // returned set.
        Map<AttributeId, Boolean> seen = new LinkedHashMap<>();
        for (Entry e : entries) seen.put(e.id(), Boolean.TRUE);
        return Set.copyOf(seen.keySet());
    }

    @Override
    public Optional<AttributeValue> get(AttributeId id) {
        Objects.requireNonNull(id, "id");
        for (Entry e : entries) {
            if (e.id().equals(id)) {
                // An entry with an empty value list reads the same as a missing id.
                return e.values().isEmpty() ? Optional.empty() : Optional.of(e.values().get(0));
            }
        }
        return Optional.empty();
    }

    @Override
    public List<AttributeValue> getAll(AttributeId id) {
        Objects.requireNonNull(id, "id");
        for (Entry e : entries) {
            // Later entries with the same id are never reached.
            if (e.id().equals(id)) return e.values();
        }
        return List.of();
    }

    // ---- Builder ----
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        /**
         * Keys keep their first-insertion position even when replaced. For example, put(a,x),
         * put(b,y), put(a,z) builds the entries [a:[z], b:[y]].
         */
        private final Map<AttributeId, List<AttributeValue>> map = new LinkedHashMap<>();

        private Builder() {}

        public Builder put(AttributeId id, AttributeValue value) {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(value, "value");
            map.put(id, List.of(value)); // replace semantics
            return this;
        }

        public Builder putAll(AttributeSet set) {
            Objects.requireNonNull(set, "set");
            for (AttributeId id : set.ids()) {
                // This replaces any values already held for that id, keeping every value from the
                // source.
                map.put(id, List.copyOf(set.getAll(id)));
            }
            return this;
        }

        public AttributeSet build() {
            List<Entry> out = new ArrayList<>();
            for (Map.Entry<AttributeId, List<AttributeValue>> e : map.entrySet()) {
                out.add(new Entry(e.getKey(), e.getValue()));
            }
            return new SimpleAttributeSet(out);
        }
    }
}
