/*
 * Writes a point-in-time copy of a store from one root into another. exportSnapshot writes
 * VERSION, copies the single-file trees byte for byte, then rebuilds each mutable tree so every
 * entity directory gets one current.bin chosen from its history as of the given instant. The
 * history policy and strict flag from FsPkiStoreOptions decide whether history is consulted and
 * whether a missing entry aborts. Any I/O error ends the export with IllegalStateException,
 * leaving whatever was already written in the target.
 */
package jalnoren.pki.impl.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

final class FsSnapshotExporter {

    private static final Logger LOG = Logger.getLogger(FsSnapshotExporter.class.getName());

    private final FsPkiStoreOptions options;

    FsSnapshotExporter(FsPkiStoreOptions options) {
        this.options = Objects.requireNonNull(options, "options");
    }

    /**
     * Only IOException is wrapped here; IllegalStateException thrown inside the per-file lambdas
     * passes through unchanged.
     */
    void exportSnapshot(Path sourceRoot, Path targetRoot, Instant at) {
        Objects.requireNonNull(sourceRoot, "sourceRoot");
        Objects.requireNonNull(targetRoot, "targetRoot");
        Objects.requireNonNull(at, "at");

        try {
            FsOperations.ensureDir(targetRoot);
            FsPaths dst = new FsPaths(targetRoot);
            // Overwrites any existing VERSION file in the target with v1.
            Files.writeString(dst.versionFile(), "v1");

            // immutable trees
            copyTreeIfExists(sourceRoot.resolve("credentials"), targetRoot.resolve("credentials"));
            copyTreeIfExists(sourceRoot.resolve("requests"), targetRoot.resolve("requests"));
            copyTreeIfExists(sourceRoot.resolve("status"), targetRoot.resolve("status"));
            copyTreeIfExists(sourceRoot.resolve("policy"), targetRoot.resolve("policy"));
            copyTreeIfExists(sourceRoot.resolve("publications"), targetRoot.resolve("publications"));

            // mutable trees reconstructed at timestamp
            reconstructMutableTree(sourceRoot.resolve("cas"), targetRoot.resolve("cas"), at,
                    options.caHistoryPolicy(), options.strictSnapshotExport());
            reconstructMutableTree(sourceRoot.resolve("profiles"), targetRoot.resolve("profiles"), at,
                    options.profileHistoryPolicy(), options.strictSnapshotExport());
            reconstructMutableTree(sourceRoot.resolve("revocations"), targetRoot.resolve("revocations"), at,
                    options.revocationHistoryPolicy(), options.strictSnapshotExport());
            reconstructMutableTree(sourceRoot.resolve("workflows"), targetRoot.resolve("workflows"), at,
                    options.workflowHistoryPolicy(), options.strictSnapshotExport());
        } catch (IOException e) {
            throw new IllegalStateException("snapshot export failed", e);
        }
    }

    /**
     * Only files named current.bin mark an entity, whose directory is their parent; history files
     * themselves are never copied, so the target holds one current.bin per entity. Path-string
     * order makes a failure stop at the same entity on every run.
     */
    private static void reconstructMutableTree(Path srcTree, Path dstTree, Instant at, FsHistoryPolicy policy,
            boolean strict) throws IOException {
        if (!Files.exists(srcTree)) {
            return;
        }
        try (Stream<Path> files = Files.walk(srcTree)) {
            files.filter(Files::isRegularFile).sorted(Comparator.comparing(Path::toString)).forEach(p -> {
                if (!FsPaths.CURRENT_FILE.equals(p.getFileName().toString())) {
                    return;
                }

                Path entityDir = p.getParent();
                Path hist = entityDir.resolve(FsPaths.HISTORY_DIR);
                Path selected = null;

                if (policy.enabled() && Files.isDirectory(hist)) {
                    selected = selectHistoryEntry(hist, at);
                }
                // A null selection means history was off, absent, or had nothing at or before the
                // instant; strict mode with an enabled policy aborts, otherwise the live
                // current.bin is copied.
                if (selected == null) {
                    if (strict && policy.enabled()) {
                        throw new IllegalStateException(
                                "no history entry available for snapshot at " + at + " for " + entityDir);
                    }
                    selected = p;
                }

                try {
                    // The entity keeps its place in the tree, so cas/by-id/X in the source becomes
                    // cas/by-id/X under the target.
                    Path relative = srcTree.relativize(entityDir);
                    Path dstEntityDir = dstTree.resolve(relative);
                    FsOperations.ensureDir(dstEntityDir);
                    byte[] data = Files.readAllBytes(selected);
                    FsOperations.writeAtomic(dstEntityDir.resolve(FsPaths.CURRENT_FILE), data);
                } catch (IOException e) {
                    throw new IllegalStateException("snapshot reconstruction failed for " + entityDir, e);
                }
            });
        }
    }

    /**
     * Returns the history file with the greatest name whose timestamp is not after at, or null. A
     * name counts only if the text before its first '-' is non-empty and parses as a long, and a
     * '.' follows the dash; that text is microseconds since the epoch. For 1500000-a.bin, 1500000
     * gives 1 second plus 500000 µs, i.e. 500,000,000 ns. Names are compared as text in descending
     * order and the first accepted one wins.
     */
    private static Path selectHistoryEntry(Path hist, Instant at) {
        try (Stream<Path> entries = Files.list(hist)) {
            return entries.filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(Path::getFileName).reversed()).filter(p -> {
                        String n = p.getFileName().toString();
                        int dash = n.indexOf('-');
                        int dot = n.lastIndexOf('.');
                        if (dash <= 0 || dot <= dash) {
                            return false;
                        }
                        String tsPart = n.substring(0, dash);
                        try {
                            long tsMicros = Long.parseLong(tsPart);
                            Instant t = Instant.ofEpochSecond(tsMicros / 1_000_000L,
                                    (tsMicros % 1_000_000L) * 1_000L);
                            return !t.isAfter(at);
                        } catch (NumberFormatException ignored) {
                            return false;
                        }
                    }).findFirst().orElse(null);
        } catch (IOException e) {
            // A failed listing ends the export, as every other I/O error does.
            LOG.log(Level.FINE, "history scan failed: {0}", hist);
            throw new IllegalStateException("history scan failed: " + hist, e);
        }
    }

    /**
     * Path-string order puts each directory before its contents because a parent's string prefixes
     * its children's; ensureDir on each file's parent covers any gap. Entries that are neither
     * directories nor regular files are skipped.
     */
    private static void copyTreeIfExists(Path src, Path dst) throws IOException {
        if (!Files.exists(src)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(src)) {
            paths.sorted(Comparator.comparing(Path::toString)).forEach(p -> {
                try {
                    Path rel = src.relativize(p);
                    Path out = dst.resolve(rel);
                    if (Files.isDirectory(p)) {
                        FsOperations.ensureDir(out);
                    } else if (Files.isRegularFile(p)) {
                        FsOperations.ensureDir(out.getParent());
                        FsOperations.writeAtomic(out, Files.readAllBytes(p));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("copy failed: " + p, e);
                }
            });
        }
    }
}
