/*
 * Persists PKI records as encoded files under one root directory, holding an exclusive lock on a
 * lock file from construction until close. Write-once kinds (credentials, requests, status
 * objects, publications, policy traces) refuse to overwrite an existing file. Versioned kinds
 * (CAs, revocations, profiles, workflow states) replace a per-entity current file on each put,
 * optionally first writing a timestamped history entry under a per-kind policy from the options.
 * FsPaths maps IDs to locations and FsCodec converts records to and from bytes; gets return empty
 * when the file is absent, and listings walk a by-id directory in file-name order.
 */
package jalnoren.pki.impl.fs;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.ca.CaRecord;
import jalnoren.pki.api.credential.Credential;
import jalnoren.pki.api.orch.WorkflowStateRecord;
import jalnoren.pki.api.policy.PolicyTrace;
import jalnoren.pki.api.profile.CertificateProfile;
import jalnoren.pki.api.publication.PublicationRecord;
import jalnoren.pki.api.request.ParsedCertificationRequest;
import jalnoren.pki.api.revocation.RevokedRecord;
import jalnoren.pki.api.status.StatusObject;
import jalnoren.pki.spi.store.PkiStore;

/**
 * Instances must be closed to release the store lock. While one is open, a second instance on the
 * same root waits in lock() if it is in another process, or fails with
 * OverlappingFileLockException if it is in this JVM.
 */
public final class FilesystemPkiStore implements PkiStore, Closeable {
    private static final Logger LOG = Logger.getLogger(FilesystemPkiStore.class.getName());
    /**
     * The only on-disk format accepted: ensureVersionFile writes it into a fresh store and rejects
     * any other stored value.
     */
    private static final String VERSION_V1 = "v1";

    private final FsPkiStoreOptions options;
    private final FsPaths paths;
    /**
     * Appended to history file names so two entries stamped in the same microsecond still differ.
     * It starts at 0 for each instance, so the first entry gets sequence 1 and numbering restarts
     * on reopen.
     */
    private final AtomicLong historySeq;
    /**
     * The FileLock from lock() is not kept; closing this channel is what releases it.
     */
    private final FileChannel lockChannel;

    public FilesystemPkiStore(Path root, FsPkiStoreOptions options) {
        this.options = Objects.requireNonNull(options, "options");
        Objects.requireNonNull(root, "root");
        try {
            // The root must exist before FsPaths derives the lock and version file locations from
            // it.
            FsOperations.ensureDir(root);
            this.paths = new FsPaths(root);

            // Exclusive lock on the store, held until close()
            FsOperations.ensureDir(paths.lockFile().getParent());
            // CREATE makes the lock file on first use. WRITE is required because an exclusive lock
            // on a read-only channel throws NonWritableChannelException.
            this.lockChannel = FileChannel.open(paths.lockFile(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            try {
                // Blocks until no other process holds the lock. An overlapping lock from this JVM
                // instead throws a RuntimeException, which the catch below handles.
                lockChannel.lock();

                // The version is checked only while the lock is held, so two openers cannot both
                // find the file missing and race to create it.
                ensureVersionFile();
            } catch (IOException | RuntimeException e) {
                // A store that fails to open closes its channel, which releases the lock.
                lockChannel.close();
                // An IOException rethrown here is wrapped by the outer catch. A RuntimeException,
                // such as an unsupported version, leaves the constructor unchanged.
                throw e;
            }
            this.historySeq = new AtomicLong(0);
            LOG.log(Level.INFO, "running in {0}", root);
        } catch (IOException e) {
            throw new IllegalStateException("failed to open filesystem store at " + root, e);
        }
    }

    /**
     * Exports a snapshot of the store to {@code targetRoot}.
     */
    public void exportSnapshot(Path targetRoot, Instant at) {
        // Works from the store's root and options; what gets copied, and how `at` is applied, is
        // decided by FsSnapshotExporter.
        Objects.requireNonNull(targetRoot, "targetRoot");
        Objects.requireNonNull(at, "at");

        FsSnapshotExporter exporter = new FsSnapshotExporter(options);
        exporter.exportSnapshot(paths.root(), targetRoot, at);
    }
    // ---------------------------------------------------------------------
    // CA
    // ---------------------------------------------------------------------

    @Override
    public void putCa(CaRecord record) {
        Objects.requireNonNull(record, "record");
        PkiId caId = record.caId();
        Path current = paths.caCurrent(caId);
        Path historyDir = paths.caHistoryDir(caId);
        // The safe ID only labels log lines and error messages; file locations come from the PkiId
        // through FsPaths.
        writeWithHistory(historyDir, current, FsCodec.encode(record), options.caHistoryPolicy(), "CA", FsUtil.safeId(caId));
    }

    @Override
    public Optional<CaRecord> getCa(PkiId caId) {
        Objects.requireNonNull(caId, "caId");
        Path p = paths.caCurrent(caId);
        return readOptional(p, CaRecord.class);
    }

    @Override
    public List<CaRecord> listCas() {
        // This path is built by hand rather than through FsPaths, so it must stay in step with the
        // layout caCurrent uses. Each subdirectory is one CA, holding its current file.
        Path casRoot = paths.root().resolve("cas").resolve("by-id");
        return listCurrentRecords(casRoot, CaRecord.class);
    }

    // ---------------------------------------------------------------------
    // Credentials
    // ---------------------------------------------------------------------

    @Override
    public void putCredential(Credential credential) {
        Objects.requireNonNull(credential, "credential");
        PkiId id = credential.credentialId();
        Path p = paths.credentialPath(id);
        // A second put with the same credential ID fails with IllegalStateException rather than
        // replacing the stored credential.
        writeOnce(p, FsCodec.encode(credential), "CREDENTIAL", FsUtil.safeId(id));
    }

    @Override
    public Optional<Credential> getCredential(PkiId credentialId) {
        Objects.requireNonNull(credentialId, "credentialId");
        return readOptional(paths.credentialPath(credentialId), Credential.class);
    }

    // ---------------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------------

    @Override
    public void putRequest(ParsedCertificationRequest request) {
        Objects.requireNonNull(request, "request");
        PkiId id = request.requestId();
        writeOnce(paths.requestPath(id), FsCodec.encode(request), "REQUEST", FsUtil.safeId(id));
    }

    @Override
    public Optional<ParsedCertificationRequest> getRequest(PkiId requestId) {
        Objects.requireNonNull(requestId, "requestId");
        return readOptional(paths.requestPath(requestId), ParsedCertificationRequest.class);
    }

    // ---------------------------------------------------------------------
    // Revocation (VERSIONED)
    // ---------------------------------------------------------------------

    @Override
    public void putRevocation(RevokedRecord record) {
        Objects.requireNonNull(record, "record");
        PkiId credId = record.credentialId();
        Path current = paths.revocationCurrent(credId);
        Path historyDir = paths.revocationHistoryDir(credId);
        // Revocations are keyed by credential ID, so a later put for the same credential replaces
        // the one getRevocation returns.
        writeWithHistory(historyDir, current, FsCodec.encode(record), options.revocationHistoryPolicy(), "REVOCATION", FsUtil.safeId(credId));
    }

    @Override
    public Optional<RevokedRecord> getRevocation(PkiId credentialId) {
        Objects.requireNonNull(credentialId, "credentialId");
        return readOptional(paths.revocationCurrent(credentialId), RevokedRecord.class);
    }

    @Override
    public List<RevokedRecord> listRevocations() {
        Path root = paths.root().resolve("revocations").resolve("by-credential");
        return listCurrentRecords(root, RevokedRecord.class);
    }

    // ---------------------------------------------------------------------
    // Status objects
    // ---------------------------------------------------------------------

    @Override
    public void putStatusObject(StatusObject object) {
        Objects.requireNonNull(object, "object");
        PkiId id = object.statusObjectId();
        writeOnce(paths.statusObjectPath(id), FsCodec.encode(object), "STATUS_OBJECT", FsUtil.safeId(id));
    }

    @Override
    public Optional<StatusObject> getStatusObject(PkiId statusObjectId) {
        Objects.requireNonNull(statusObjectId, "statusObjectId");
        return readOptional(paths.statusObjectPath(statusObjectId), StatusObject.class);
    }

    @Override
    public List<StatusObject> listStatusObjects(PkiId issuerCaId) {
        Objects.requireNonNull(issuerCaId, "issuerCaId");

        Path byId = paths.root().resolve("status").resolve("by-id");
        // Every status object is decoded before filtering by issuer, so the cost grows with the
        // total count, not with the issuer's share.
        List<StatusObject> all = listBinaryFiles(byId, StatusObject.class);

        List<StatusObject> out = new ArrayList<>();
        for (StatusObject o : all) {
            // Calling equals on the non-null argument means a record with a null issuer is simply
            // excluded.
            if (issuerCaId.equals(o.issuerCaId())) {
                out.add(o);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // Publication
    // ---------------------------------------------------------------------

    @Override
    public void putPublicationRecord(PublicationRecord record) {
        Objects.requireNonNull(record, "record");
        PkiId id = record.publicationId();
        writeOnce(paths.publicationPath(id), FsCodec.encode(record), "PUBLICATION", FsUtil.safeId(id));
    }

    @Override
    public List<PublicationRecord> listPublicationRecords() {
        Path byId = paths.root().resolve("publications").resolve("by-id");
        // Unlike the versioned kinds, publications are single files directly in by-id, so the
        // flat-file listing applies.
        return listBinaryFiles(byId, PublicationRecord.class);
    }

    // ---------------------------------------------------------------------
    // Profiles (VERSIONED)
    // ---------------------------------------------------------------------

    @Override
    public void putProfile(CertificateProfile profile) {
        Objects.requireNonNull(profile, "profile");
        String profileId = profile.profileId();
        Path current = paths.profileCurrent(profileId);
        Path historyDir = paths.profileHistoryDir(profileId);
        // Profiles use String IDs, so safeSegment labels them instead of safeId. This put does not
        // check for a blank ID the way getProfile does.
        writeWithHistory(historyDir, current, FsCodec.encode(profile), options.profileHistoryPolicy(), "PROFILE", FsUtil.safeSegment(profileId));
    }

    @Override
    public Optional<CertificateProfile> getProfile(String profileId) {
        // A blank ID is rejected here, where the versioned getters elsewhere only reject null.
        if (profileId == null || profileId.isBlank()) {
            throw new IllegalArgumentException("profileId must not be null/blank");
        }
        return readOptional(paths.profileCurrent(profileId), CertificateProfile.class);
    }

    @Override
    public List<CertificateProfile> listProfiles() {
        Path root = paths.root().resolve("profiles").resolve("by-id");
        return listCurrentRecords(root, CertificateProfile.class);
    }

    // ---------------------------------------------------------------------
    // Policy traces
    // ---------------------------------------------------------------------

    @Override
    public void putPolicyTrace(PolicyTrace trace) {
        Objects.requireNonNull(trace, "trace");
        PkiId id = trace.decisionId();
        writeOnce(paths.policyTracePath(id), FsCodec.encode(trace), "POLICY_TRACE", FsUtil.safeId(id));
    }

    @Override
    public Optional<PolicyTrace> getPolicyTrace(PkiId decisionId) {
        Objects.requireNonNull(decisionId, "decisionId");
        return readOptional(paths.policyTracePath(decisionId), PolicyTrace.class);
    }

    // ---------------------------------------------------------------------
    // Workflow recovery (VERSIONED)
    // ---------------------------------------------------------------------

    @Override
    public void putWorkflowState(WorkflowStateRecord record) {
        Objects.requireNonNull(record, "record");
        PkiId opId = record.opId();
        Path current = paths.workflowCurrent(opId);
        Path historyDir = paths.workflowHistoryDir(opId);
        writeWithHistory(historyDir, current, FsCodec.encode(record), options.workflowHistoryPolicy(), "WORKFLOW", FsUtil.safeId(opId));
    }

    @Override
    public Optional<WorkflowStateRecord> getWorkflowState(PkiId opId) {
        Objects.requireNonNull(opId, "opId");
        return readOptional(paths.workflowCurrent(opId), WorkflowStateRecord.class);
    }

    @Override
    public void deleteWorkflowState(PkiId opId) {
        Objects.requireNonNull(opId, "opId");
        Path current = paths.workflowCurrent(opId);
        try {
            // Only the current file is removed; history entries stay on disk. Deleting an absent
            // state is a no-op because deleteIfExists is used.
            Files.deleteIfExists(current);
        } catch (IOException e) {
            throw new IllegalStateException("failed to delete workflow state opId=" + FsUtil.safeId(opId), e);
        }
    }

    @Override
    public List<WorkflowStateRecord> listWorkflowStates() {
        // Unlike the other listings, this directory comes from FsPaths.workflowRoot, so its layout
        // follows FsPaths directly.
        return listCurrentRecords(paths.workflowRoot(), WorkflowStateRecord.class);
    }

    // ---------------------------------------------------------------------
    // Closeable
    // ---------------------------------------------------------------------

    @Override
    public void close() throws IOException {
        // Synchronizing on the channel serializes concurrent close calls; the isOpen check makes
        // repeated closes a no-op.
        synchronized (lockChannel) {
            if (lockChannel.isOpen()) {
                lockChannel.close();
            }
        }
    }

    // ---------------------------------------------------------------------
    // internals
    // ---------------------------------------------------------------------

    private void ensureVersionFile() throws IOException {
        Path vf = paths.versionFile();
        if (!Files.exists(vf)) {
            FsOperations.writeAtomic(vf, VERSION_V1.getBytes());
            return;
        }
        // trim tolerates surrounding whitespace, so a file containing "v1" followed by a newline
        // is accepted.
        String ver = Files.readString(vf).trim();
        if (!VERSION_V1.equals(ver)) {
            // Thrown inside the constructor's inner try, so the lock channel is closed before this
            // propagates.
            throw new IllegalStateException("unsupported store version: " + ver);
        }
    }

    private static <T> Optional<T> readOptional(Path path, Class<T> type) {
        try {
            // A file removed between this check and the read surfaces as an IllegalStateException,
            // not as empty.
            if (!Files.exists(path)) {
                return Optional.empty();
            }
            byte[] data = FsOperations.readAll(path);
            return Optional.of(FsCodec.decode(data, type));
        } catch (IOException e) {
            throw new IllegalStateException("read failed: " + path, e);
        }
    }

    /**
     * Expects one encoded record per regular file; subdirectories are skipped. A single unreadable
     * or undecodable file aborts the whole listing.
     */
    private static <T> List<T> listBinaryFiles(Path byIdDir, Class<T> type) {
        if (!Files.isDirectory(byIdDir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(byIdDir)) {
            return files
                    .filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .map(p -> {
                        try {
                            return FsCodec.decode(FsOperations.readAll(p), type);
                        } catch (IOException e) {
                            throw new IllegalStateException("read failed: " + p, e);
                        }
                    })
                    .toList();
        } catch (IOException e) {
            throw new IllegalStateException("list failed: " + byIdDir, e);
        }
    }

    /**
     * Each subdirectory of byIdDir is one entity, and only its current file is decoded. History
     * entries are never read here.
     */
    private static <T> List<T> listCurrentRecords(Path byIdDir, Class<T> type) {
        if (!Files.isDirectory(byIdDir)) {
            return List.of();
        }
        try (Stream<Path> dirs = Files.list(byIdDir)) {
            List<Path> entityDirs = dirs
                    .filter(Files::isDirectory)
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .toList();

            List<T> out = new ArrayList<>();
            for (Path entityDir : entityDirs) {
                Path current = entityDir.resolve(FsPaths.CURRENT_FILE);
                // An entity directory without a current file is skipped. For example, a workflow
                // removed by deleteWorkflowState whose history directory still exists is left out.
                if (Files.exists(current)) {
                    out.add(FsCodec.decode(FsOperations.readAll(current), type));
                }
            }
            return out;
        } catch (IOException e) {
            throw new IllegalStateException("list current records failed: " + byIdDir, e);
        }
    }

    private static void writeOnce(Path target, byte[] data, String kind, String safeId) {
        try {
            FsOperations.ensureDir(target.getParent());
            // The explicit check gives a clear error in the common case. The catch below maps a
            // FileAlreadyExistsException from writeNew to the same message, covering a file
            // created between check and write.
            if (Files.exists(target)) {
                throw new IllegalStateException(kind + " is write-once; already exists: " + safeId);
            }
            FsOperations.writeNew(target, data);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "{0} stored (write-once): {1}", new Object[] { kind, safeId });
            }
        } catch (FileAlreadyExistsException e) {
            throw new IllegalStateException(kind + " is write-once; already exists: " + safeId, e);
        } catch (IOException e) {
            throw new IllegalStateException("write-once store failed: " + kind + " " + safeId, e);
        }
    }

    /**
     * The history entry is written before the current file. If the current write then fails,
     * history already holds the new data while the current file still has the old.
     */
    private void writeWithHistory(Path historyDir, Path currentFile, byte[] data, FsHistoryPolicy policy, String kind, String safeId) {
        try {
            FsOperations.ensureDir(currentFile.getParent());

            if (policy.enabled()) {
                FsOperations.ensureDir(historyDir);
                // Instant.now() at microsecond precision plus the instance counter forms the name.
                // Two instances on the same root could only collide if their counters and
                // timestamps matched.
                Path entry = historyDir.resolve(historyFileName(Instant.now(), historySeq.incrementAndGet()));
                FsOperations.writeAtomic(entry, data);

                // Pruning happens only on writes under the ON_WRITE strategy; with any other
                // strategy this method never removes history.
                if (policy.cleanupStrategy() == FsHistoryPolicy.CleanupStrategy.ON_WRITE) {
                    cleanupHistory(historyDir, policy.retentionWindow());
                }
            }

            // The current file is replaced last, so readers see the new record only after its
            // history entry exists.
            FsOperations.writeAtomic(currentFile, data);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "{0} stored/updated: {1}", new Object[] { kind, safeId });
            }
        } catch (IOException e) {
            throw new IllegalStateException("store failed: " + kind + " " + safeId, e);
        }
    }

    private static String historyFileName(Instant now, long seq) {
        // <epochMicros>-<seq>.bin
        long tsMicros = now.getEpochSecond() * 1_000_000L + (now.getNano() / 1_000);
        return tsMicros + "-" + seq + ".bin";
    }

    private static void cleanupHistory(Path historyDir, Optional<Duration> retentionWindow) {
        // With no retention window, history is kept indefinitely even under ON_WRITE.
        if (retentionWindow.isEmpty()) {
            return;
        }
        Duration window = retentionWindow.get();
        Instant cutoff = Instant.now().minus(window);

        try (Stream<Path> entries = Files.list(historyDir)) {
            entries
                    .filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .forEach(p -> {
                        String name = p.getFileName().toString();
                        int dash = name.indexOf('-');
                        // Names with no dash, or starting with one, are skipped rather than
                        // parsed.
                        if (dash <= 0) {
                            return;
                        }
                        String tsPart = name.substring(0, dash);
                        try {
                            long tsMicros = Long.parseLong(tsPart);
                            // Reverses historyFileName: 1_000_500 micros becomes 1 second plus
                            // 500_000 nanos.
                            Instant entryTime = Instant.ofEpochSecond(tsMicros / 1_000_000L, (tsMicros % 1_000_000L) * 1_000L);
                            // An entry exactly at the cutoff is kept. The entry just written has a
                            // timestamp near now, so it survives any positive window.
                            if (entryTime.isBefore(cutoff)) {
                                Files.deleteIfExists(p);
                            }
                        } catch (NumberFormatException ignored) {
                            // ignore malformed file names
                        } catch (IOException ignored) {
                            // best-effort cleanup
                        }
                    });
        } catch (IOException ignored) {
            // best-effort cleanup
        }
    }
}
