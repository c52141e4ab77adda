/*
 * Notification passed to handlers, pairing an operation snapshot with its status and optional
 * result.
 */
package jalnoren.pki.util.async;

import java.util.Objects;
import java.util.Optional;

public record AsyncEvent<OpId, Owner, Eid, Result>(
        AsyncOperationSnapshot<OpId, Owner, Eid> snapshot,
        AsyncStatus status,
        Optional<Result> result) {

    /**
     * All three components are required, so a missing result must be passed as Optional.empty(),
     * not null.
     */
    public AsyncEvent {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(result, "result");
    }
}
