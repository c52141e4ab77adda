/*
 * Snapshot of an operation's state at a point in time, with an optional detail code and a string
 * map of extra details; every component is required to be non-null.
 */
package jalnoren.pki.util.async;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record AsyncStatus(
        AsyncState state,
        Instant updatedAt,
        Optional<String> detailCode,
        Map<String, String> details) {

    public AsyncStatus {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(updatedAt, "updatedAt");
        Objects.requireNonNull(detailCode, "detailCode");
        Objects.requireNonNull(details, "details");
    }

    /**
     * SUCCEEDED, FAILED, CANCELLED and EXPIRED count as terminal; SUBMITTED and RUNNING do not.
     */
    public boolean isTerminal() {
        return state == AsyncState.SUCCEEDED
                || state == AsyncState.FAILED
                || state == AsyncState.CANCELLED
                || state == AsyncState.EXPIRED;
    }
}
