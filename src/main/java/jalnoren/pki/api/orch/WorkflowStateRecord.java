package jalnoren.pki.api.orch;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.Principal;

/**
 * Persisted workflow state for issuance, enrollment, metadata retrieval, and lifecycle actions.
 *
 * @param opId operation identifier
 * @param type operation type
 * @param owner initiating principal
 * @param durabilityPolicy effective persistence policy
 * @param createdAt creation time
 * @param updatedAt last update time
 * @param expiresAt expiry time
 * @param payloadEncoding payload encoding
 * @param payload optional encoded workflow payload
 */
public record WorkflowStateRecord(
        PkiId opId,
        String type,
        Principal owner,
        OrchestrationDurabilityPolicy durabilityPolicy,
        Instant createdAt,
        Instant updatedAt,
        Instant expiresAt,
        Encoding payloadEncoding,
        Optional<EncodedObject> payload) {

    /**
     * Validates workflow state invariants.
     */
    public WorkflowStateRecord {
        // Unlike the other records, null components here raise NullPointerException, with only the
        // component name as the message.
        Objects.requireNonNull(opId, "opId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(durabilityPolicy, "durabilityPolicy");
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(updatedAt, "updatedAt");
        Objects.requireNonNull(expiresAt, "expiresAt");
        Objects.requireNonNull(payloadEncoding, "payloadEncoding");
        // A record without a payload uses Optional.empty(), never null.
        Objects.requireNonNull(payload, "payload");

        // This runs after the null checks, so isBlank cannot throw.
        if (type.isBlank()) {
            throw new IllegalArgumentException("type must not be blank.");
        }
        // Equal createdAt and expiresAt are allowed. updatedAt is not ordered against either
        // bound.
        if (expiresAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("expiresAt must not be before createdAt.");
        }
    }

    /**
     * Returns whether this workflow state expired at the supplied instant.
     *
     * @param now current time
     * @return {@code true} if expired
     */
    public boolean isExpiredAt(Instant now) {
        // Expiry is strictly after expiresAt. With expiresAt at 10:00:00, now at 10:00:00 gives
        // false and now at 10:00:01 gives true.
        Objects.requireNonNull(now, "now");
        return now.isAfter(expiresAt);
    }
}
