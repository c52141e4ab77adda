package jalnoren.pki.util;

import java.util.Objects;
import java.util.UUID;

import jalnoren.pki.api.PkiId;

/**
 * Utility class for PKI identifier generation and validation.
 */
public final class PkiIds {

    /**
     * Throws even when called through reflection, so this static utility class never gets an
     * instance.
     */
    private PkiIds() {
        throw new AssertionError("No instances.");
    }

    /**
     * Creates a new random identifier.
     * 
     * @return a new PkiId with random UUID
     */
    public static PkiId newRandomId() {
        // Uses the standard string form of a random UUID. Uniqueness rests on UUID randomness
        // alone; no store is consulted.
        return new PkiId(UUID.randomUUID().toString());
    }

    /**
     * Requires a non-null identifier.
     * 
     * @param id the identifier to validate
     * @return the identifier if not null
     */
    public static PkiId require(PkiId id) {
        // On null, throws NullPointerException with the message "id". Otherwise returns the same
        // instance.
        return Objects.requireNonNull(id, "id");
    }
}
