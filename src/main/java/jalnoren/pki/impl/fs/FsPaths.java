/*
 * Maps store ids to locations under one root; it only composes paths and never touches the disk.
 * Each mutable entity (CA, profile, revocation, workflow) gets a directory holding current.bin and
 * a history subdirectory. Other records are a single <id>.bin file under their category's tree.
 * Every id passes through FsUtil.safeId or FsUtil.safeSegment before it becomes a path segment.
 */
package jalnoren.pki.impl.fs;

import java.nio.file.Path;
import java.util.Objects;

import jalnoren.pki.api.PkiId;

/**
 * Builds every store path under one root. The tree names here must match the literal names
 * FsSnapshotExporter copies and rebuilds, such as "credentials" and "cas".
 */
final class FsPaths {

    private static final String BY_ID = "by-id";

    /**
     * CURRENT_FILE and HISTORY_DIR stay package-visible because FsSnapshotExporter matches file
     * names against them when it rebuilds snapshots.
     */
    static final String VERSION_FILE = "VERSION";
    static final String LOCK_DIR = ".lock";
    static final String STORE_LOCK = "store.lock";
    static final String CURRENT_FILE = "current.bin";
    static final String HISTORY_DIR = "history";

    final Path root;

    FsPaths(Path root) {
        this.root = Objects.requireNonNull(root, "root");
    }

    Path root() {
        return root;
    }

    Path versionFile() {
        return root.resolve(VERSION_FILE);
    }

    /**
     * Only the path is built here; nothing in this class creates the .lock directory.
     */
    Path lockFile() {
        return root.resolve(LOCK_DIR).resolve(STORE_LOCK);
    }

    // mutable: CA material
    // layout: cas/by-id/<caIdSafe>/current.bin (+ history optional)
    Path caDir(PkiId caId) {
        // The null check runs first, so a missing id fails with a named message before reaching
        // FsUtil.safeId.
        Objects.requireNonNull(caId, "caId");
        return root.resolve("cas").resolve(BY_ID).resolve(FsUtil.safeId(caId));
    }

    Path caCurrent(PkiId caId) {
        return caDir(caId).resolve(CURRENT_FILE);
    }

    Path caHistoryDir(PkiId caId) {
        return caDir(caId).resolve(HISTORY_DIR);
    }

    // mutable: profile
    Path profileDir(String profileId) {
        Objects.requireNonNull(profileId, "profileId");
        // Profiles are keyed by a plain string, so they go through safeSegment rather than safeId.
        return root.resolve("profiles").resolve(BY_ID).resolve(FsUtil.safeSegment(profileId));
    }

    Path profileCurrent(String profileId) {
        return profileDir(profileId).resolve(CURRENT_FILE);
    }

    Path profileHistoryDir(String profileId) {
        return profileDir(profileId).resolve(HISTORY_DIR);
    }

    // immutable: credentials
    Path credentialPath(PkiId credentialId) {
        Objects.requireNonNull(credentialId, "credentialId");
        // The .bin suffix is appended to the safe id string before resolve, so an id whose safe
        // form is X maps to root/credentials/by-id/X.bin.
        return root.resolve("credentials").resolve(BY_ID).resolve(FsUtil.safeId(credentialId) + ".bin");
    }

    Path requestPath(PkiId requestId) {
        Objects.requireNonNull(requestId, "requestId");
        return root.resolve("requests").resolve(BY_ID).resolve(FsUtil.safeId(requestId) + ".bin");
    }

    // mutable: revocation/status events per credential
    Path revocationDir(PkiId credentialId) {
        Objects.requireNonNull(credentialId, "credentialId");
        // Revocations are grouped under by-credential and keyed by the credential id, giving each
        // credential one current.bin plus history.
        return root.resolve("revocations").resolve("by-credential").resolve(FsUtil.safeId(credentialId));
    }

    Path revocationCurrent(PkiId credentialId) {
        return revocationDir(credentialId).resolve(CURRENT_FILE);
    }

    Path revocationHistoryDir(PkiId credentialId) {
        return revocationDir(credentialId).resolve(HISTORY_DIR);
    }

    Path statusObjectPath(PkiId statusObjectId) {
        Objects.requireNonNull(statusObjectId, "statusObjectId");
        return root.resolve("status").resolve(BY_ID).resolve(FsUtil.safeId(statusObjectId) + ".bin");
    }

    Path policyTracePath(PkiId decisionId) {
        Objects.requireNonNull(decisionId, "decisionId");
        // Policy traces are keyed by decision id under by-decision, not by-id.
        return root.resolve("policy").resolve("by-decision").resolve(FsUtil.safeId(decisionId) + ".bin");
    }

    // immutable: publications
    Path publicationPath(PkiId publicationId) {
        Objects.requireNonNull(publicationId, "publicationId");
        return root.resolve("publications").resolve(BY_ID).resolve(FsUtil.safeId(publicationId) + ".bin");
    }

    // mutable: workflows
    Path workflowRoot() {
        // Exposed on its own so the workflow tree can be reached without an operation id;
        // workflowDir resolves each operation beneath it.
        return root.resolve("workflows").resolve("by-op");
    }

    Path workflowDir(PkiId opId) {
        Objects.requireNonNull(opId, "opId");
        return workflowRoot().resolve(FsUtil.safeId(opId));
    }

    Path workflowCurrent(PkiId opId) {
        return workflowDir(opId).resolve(CURRENT_FILE);
    }

    Path workflowHistoryDir(PkiId opId) {
        return workflowDir(opId).resolve(HISTORY_DIR);
    }
}
