/*
 * Holds the immutable settings for keeping historic entries. onWrite turns history on with an
 * optional retention window, and disabled turns it off with an empty window. Callers read the
 * three values through plain accessors.
 */
package jalnoren.pki.impl.fs;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * Configures optional historic persistence inside the filesystem backend.
 */
public final class FsHistoryPolicy {

    /**
     * ON_WRITE is the only strategy, so disabled policies carry it too.
     */
    public enum CleanupStrategy {
        ON_WRITE
    }

    private final boolean enabled;
    private final CleanupStrategy cleanupStrategy;
    private final Optional<Duration> retentionWindow;

    /**
     * Both references are checked so the accessors never return null; an absent window must be
     * passed as Optional.empty().
     */
    private FsHistoryPolicy(boolean enabled, CleanupStrategy cleanupStrategy, Optional<Duration> retentionWindow) {
        this.enabled = enabled;
        this.cleanupStrategy = Objects.requireNonNull(cleanupStrategy, "cleanupStrategy");
        this.retentionWindow = Objects.requireNonNull(retentionWindow, "retentionWindow");
    }

    /**
     * @param retentionWindow optional retention window for historic entries (non-null)
     */
    public static FsHistoryPolicy onWrite(Optional<Duration> retentionWindow) {
        return new FsHistoryPolicy(true, CleanupStrategy.ON_WRITE, retentionWindow);
    }

    public static FsHistoryPolicy disabled() {
        return new FsHistoryPolicy(false, CleanupStrategy.ON_WRITE, Optional.empty());
    }

    public boolean enabled() {
        return enabled;
    }

    public CleanupStrategy cleanupStrategy() {
        return cleanupStrategy;
    }

    public Optional<Duration> retentionWindow() {
        return retentionWindow;
    }
}
