/*
 * Holds one history policy for each of the four mutable trees, plus the strict flag that
 * FsSnapshotExporter reads; the constructor rejects any null policy.
 */
package jalnoren.pki.impl.fs;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

public record FsPkiStoreOptions(FsHistoryPolicy caHistoryPolicy, FsHistoryPolicy profileHistoryPolicy,
        FsHistoryPolicy revocationHistoryPolicy, FsHistoryPolicy workflowHistoryPolicy,
        boolean strictSnapshotExport) {

    public FsPkiStoreOptions {
        Objects.requireNonNull(caHistoryPolicy, "caHistoryPolicy");
        Objects.requireNonNull(profileHistoryPolicy, "profileHistoryPolicy");
        Objects.requireNonNull(revocationHistoryPolicy, "revocationHistoryPolicy");
        Objects.requireNonNull(workflowHistoryPolicy, "workflowHistoryPolicy");
    }

    public static FsPkiStoreOptions defaults() {
        // All four trees share one policy built by onWrite with a 90-day duration, and strict
        // export is on.
        var keep90d = FsHistoryPolicy.onWrite(Optional.of(Duration.ofDays(90)));
        return new FsPkiStoreOptions(keep90d, keep90d, keep90d, keep90d, true);
    }
}
