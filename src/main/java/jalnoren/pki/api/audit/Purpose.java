package jalnoren.pki.api.audit;

/**
 * Audit purpose-of-use.
 *
 * <p><b>Normative:</b> purpose values must be stable strings. Callers typically use
 * {@link #value()} equal to {@code AccessAction.name()}.</p>
 *
 * @param value purpose value (for example {@code READ})
 */
public record Purpose(String value) {

    /**
     * Rejects null, empty and whitespace-only values, so every purpose holds a non-blank string.
     */
    public Purpose {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("value must not be null/blank");
        }
    }
}
