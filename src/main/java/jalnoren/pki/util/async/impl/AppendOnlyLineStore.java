/*
 * Keeps a UTF-8 text file to which lines are only appended and from which all lines can be read
 * back. The constructor prepares the file once, creating the parent directory and the file if
 * needed and, where the default file system supports POSIX attributes, restricting the directory
 * to owner read/write/execute and the file to owner read/write. Each appendLine opens, writes and
 * closes the file on its own, and readAllLines reads the whole file in one pass. Failed I/O while
 * creating, appending or reading becomes an IllegalStateException, while failed permission changes
 * are only logged.
 */
package jalnoren.pki.util.async.impl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AppendOnlyLineStore {

    private static final Logger LOG =
            Logger.getLogger(AppendOnlyLineStore.class.getName());

    private final Path file;

    /**
     * Setup runs in the constructor, so a store that cannot create its directory or file is never
     * built.
     */
    public AppendOnlyLineStore(Path file) {
        Objects.requireNonNull(file, "file");
        this.file = file;
        ensureSecureFile(file);
    }

    /**
     * Opens a new writer for every call, so nothing is held open between appends.
     */
    public void appendLine(String line) {
        Objects.requireNonNull(line, "line");

        // CREATE lets the append recreate the file if it was removed after construction; APPEND
        // keeps earlier lines intact.
        OpenOption[] opts = {
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.APPEND
        };

        try (BufferedWriter w =
                Files.newBufferedWriter(
                        file, StandardCharsets.UTF_8, opts)) {
            w.write(line);
            // Each record ends with one newline, so a line that itself contains a newline reads
            // back as two lines.
            w.write('\n');
        } catch (IOException ex) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE,
                        "Failed to append async store line to file: "
                        + file.getFileName(), ex);
            }
            throw new IllegalStateException(
                    "Failed to append async store line.",
                    ex);
        }
    }

    /**
     * Returns the file's lines in write order, with the newline terminators stripped.
     */
    public List<String> readAllLines() {
        // A missing file reads as an empty list rather than an error.
        if (!Files.exists(file)) {
            return List.of();
        }

        try (BufferedReader r =
                Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // The lazy line stream is collected here, before try-with-resources closes the reader.
            return r.lines().toList();
        } catch (IOException ex) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE,
                        "Failed to read async store file: " + file.getFileName(), ex);
            }
            throw new IllegalStateException(
                    "Failed to read async store file.", ex);
        }
    }

    /**
     * Prepares the directory first so that createFile has a parent to write into.
     */
    private static void ensureSecureFile(Path file) {
        Path dir = file.getParent();
        // A bare relative name such as "store.log" has no parent, so no directory work is done.
        if (dir != null) {
            ensureSecureDirectory(dir);
        }

        // A file that already exists is reused as is, and its contents are kept.
        if (!Files.exists(file)) {
            try {
                Files.createFile(file);
            } catch (FileAlreadyExistsException ex) {
                LOG.log(Level.FINE, "File {0} already exists, using it", file);
            } catch (IOException ex) {
                throw new IllegalStateException(
                        "Failed to create async store file: " + file, ex);
            }
        }

        // Permissions are applied whether the file was just created or already existed.
        applyFilePermissions(file);
    }

    /**
     * createDirectories also makes missing ancestors and succeeds if the directory exists.
     */
    private static void ensureSecureDirectory(Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException ex) {
            throw new IllegalStateException(
                    "Failed to create async store directory: " + dir, ex);
        }

        // Only the immediate parent gets restricted permissions, not ancestors that
        // createDirectories made.
        applyDirectoryPermissions(dir);
    }

    // ------------------------------------------------------------------
    // ---- Platform-dependent permission handling
    // ------------------------------------------------------------------

    private static void applyDirectoryPermissions(Path dir) {
        // Without POSIX support the directory keeps whatever default permissions the platform
        // gives it.
        if (!supportsPosix(dir)) {
            return;
        }

        // Owner read, write and execute only (mode 0700); execute lets the owner enter the
        // directory.
        Set<PosixFilePermission> perms = EnumSet.of(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE);

        try {
            Files.setPosixFilePermissions(dir, perms);
        } catch (IOException ex) {
            LOG.log(Level.WARNING,
                    "Failed to set POSIX permissions on async directory.", ex);
        }
    }

    /**
     * Sets owner read and write only (mode 0600); a failure is logged as a warning and
     * construction continues.
     */
    private static void applyFilePermissions(Path file) {
        if (!supportsPosix(file)) {
            return;
        }

        Set<PosixFilePermission> perms = EnumSet.of(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE);

        try {
            Files.setPosixFilePermissions(file, perms);
        } catch (IOException ex) {
            LOG.log(Level.WARNING,
                    "Failed to set POSIX permissions on async file.", ex);
        }
    }

    /**
     * True only when the default file system offers the "posix" attribute view and the path is
     * non-null.
     */
    private static boolean supportsPosix(Path path) {
        return FileSystems.getDefault()
                .supportedFileAttributeViews()
                .contains("posix")
                && path != null;
    }
}
