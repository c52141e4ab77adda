package jalnoren.pki.api.audit;

/**
 * Audit principal (actor identity).
 *
 * @param type principal type (for example {@code "human"}, {@code "service"}, {@code "system"})
 * @param name principal name
 */
public record Principal(String type, String name) {

    /**
     * Both parts must contain a non-whitespace character, which lets audit ordering compare them
     * without null guards.
     */
    public Principal {
        if (type == null || type.isBlank()) {
            throw new IllegalArgumentException("type must not be null/blank");
        }
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("name must not be null/blank");
        }
    }
}
