/*
 * Immutable description of a submitted operation: its id, a non-blank type, owner, endpoint and
 * its creation and expiry instants.
 */
package jalnoren.pki.util.async;

import java.time.Instant;
import java.util.Objects;

public record AsyncOperationSnapshot<OpId, Owner, EndpointId>(
        OpId opId,
        String type,
        Owner owner,
        EndpointId endpointId,
        Instant createdAt,
        Instant expiresAt) {

    public AsyncOperationSnapshot {
        Objects.requireNonNull(opId, "opId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(endpointId, "endpointId");
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(expiresAt, "expiresAt");
        if (type.isBlank()) {
            throw new IllegalArgumentException("type must not be blank");
        }
        // Expiry must be strictly later than creation, so a zero lifetime is rejected; for example
        // createdAt 10:00:00 with expiresAt 10:00:00 throws, while 10:00:01 is accepted.
        if (!expiresAt.isAfter(createdAt)) {
            throw new IllegalArgumentException("expiresAt must be after createdAt");
        }
    }
}
