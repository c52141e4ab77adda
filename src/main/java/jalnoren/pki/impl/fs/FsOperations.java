package jalnoren.pki.impl.fs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Package-private filesystem helper operations used by the filesystem backend.
 *
 * <p>Implementation notes:
 * <ul>
 *   <li>All methods are best-effort POSIX-friendly behavior:
 *       <ul>
 *         <li>directory creation uses 0700 permissions when available</li>
 *         <li>files are created with 0600 permissions when available</li>
 *         <li>{@link #writeAtomic(Path, byte[])} writes to a temp file and performs an atomic move+replace</li>
 *         <li>best-effort fsync is applied to the file and (when possible) to its parent directory</li>
 *       </ul>
 *   </li>
 *   <li>On non-POSIX filesystems (e.g., Windows), permission hardening is skipped and the operations still work.</li>
 * </ul>
 */
final class FsOperations {

    private static final Logger LOG = Logger.getLogger(FsOperations.class.getName());

    private static final Set<PosixFilePermission> DIR_0700 = EnumSet.of(
        PosixFilePermission.OWNER_READ,
        PosixFilePermission.OWNER_WRITE,
        PosixFilePermission.OWNER_EXECUTE);

    private static final Set<PosixFilePermission> FILE_0600 = EnumSet.of(
        PosixFilePermission.OWNER_READ,
        PosixFilePermission.OWNER_WRITE);

    private FsOperations() {
    }

    /**
     * Ensures that {@code dir} exists as a directory. Creates it recursively when missing.
     *
     * <p>If permissions are supported, directories are created with mode {@code 0700}.
     *
     * @param dir directory path (non-null)
     * @throws IOException if creation fails or {@code dir} exists but is not a directory
     */
    static void ensureDir(Path dir) throws IOException {
        Objects.requireNonNull(dir, "dir");

        // With NOFOLLOW_LINKS, a symbolic link to a directory does not count, and the call goes on
        // to createDirectories.
        if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }

        // Mode 0700 applies only to directories created here; existing ancestors keep their mode.
        Files.createDirectories(dir, dirAttributesIfSupported());
    }

    /**
     * Writes {@code data} to {@code target} using an atomic replace where possible.
     *
     * <p>Sequence:
     * <ol>
     *   <li>ensure parent directory exists</li>
     *   <li>write to {@code target.tmp}</li>
     *   <li>best-effort fsync temp file</li>
     *   <li>atomic move (if supported) to {@code target} with replace semantics</li>
     *   <li>best-effort fsync parent directory</li>
     * </ol>
     *
     * @param target final file path (non-null)
     * @param data   bytes to write (non-null)
     * @throws IOException if any step fails
     */
    static void writeAtomic(Path target, byte[] data) throws IOException {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(data, "data");

        Path parent = requireParent(target);
        ensureDir(parent);

        // The temp file sits beside the target so the move stays within one directory and
        // filesystem, which an atomic move needs. Its name is fixed as the target name plus
        // ".tmp".
        Path tmp = tempSibling(target);

        if (Files.exists(tmp, LinkOption.NOFOLLOW_LINKS) && LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Temporary file already exists; overwriting: {0}", tmp);
        }

        // This must run before the open below, which uses TRUNCATE_EXISTING without CREATE and so
        // needs the file to exist. A new temp file gets 0600; a reused one keeps its mode.
        createOrTruncateTemp(tmp);

        OpenOption[] options = {StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE};
        try (OutputStream out = Files.newOutputStream(tmp, options)) {
            out.write(data);
            out.flush();
        }

        // Syncing before the move puts the data on disk before the file becomes visible under the
        // target name.
        forceFileBestEffort(tmp);

        moveIntoPlace(tmp, target);

        // Syncing the directory persists the rename itself.
        forceDirectoryBestEffort(parent);
    }

    /**
     * Creates a new file and writes {@code data}. Fails if {@code target} already exists.
     *
     * @param target final file path (non-null)
     * @param data   bytes to write (non-null)
     * @throws IOException if the file exists already or creation fails
     */
    static void writeNew(Path target, byte[] data) throws IOException {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(data, "data");

        Path parent = requireParent(target);
        ensureDir(parent);

        // createFile throws FileAlreadyExistsException when target exists, which is the only
        // existence check. A failure while writing leaves the created file in place, possibly
        // empty or partial.
        Files.createFile(target, fileAttributesIfSupported());

        try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.WRITE)) {
            out.write(data);
            out.flush();
        }

        forceFileBestEffort(target);
        forceDirectoryBestEffort(parent);
    }

    /**
     * Reads the entire content of {@code path}.
     */
    static byte[] readAll(Path path) throws IOException {
        Objects.requireNonNull(path, "path");
        return Files.readAllBytes(path);
    }

    /**
     * Opens an {@link InputStream} for {@code path}.
     */
    static InputStream newInputStream(Path path) throws IOException {
        Objects.requireNonNull(path, "path");
        return Files.newInputStream(path, StandardOpenOption.READ);
    }

    /**
     * Opens an {@link OutputStream} for {@code path} using replace semantics.
     */
    static OutputStream newOutputStream(Path path) throws IOException {
        Objects.requireNonNull(path, "path");

        Path parent = requireParent(path);
        ensureDir(parent);

        // There is no temp file and no fsync here, so readers can see partial content while the
        // stream is open. A file created here gets 0600 where supported.
        return Channels.newOutputStream(Files.newByteChannel(path,
            EnumSet.of(StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE),
            fileAttributesIfSupported()));
    }

    private static void createOrTruncateTemp(Path tmp) throws IOException {
        if (!Files.exists(tmp, LinkOption.NOFOLLOW_LINKS)) {
            Files.createFile(tmp, fileAttributesIfSupported());
            return;
        }

        // Existing temp file: truncate it.
        try (var ignored = Files.newOutputStream(tmp, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            // no-op
        }
    }

    private static void moveIntoPlace(Path tmp, Path target) throws IOException {
        try {
            Files.move(tmp, target,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "ATOMIC_MOVE not supported; falling back to REPLACE_EXISTING: {0} -> {1}",
                    new Object[]{tmp, target});
            }
            // Without ATOMIC_MOVE the replace is not guaranteed to be atomic.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void forceFileBestEffort(Path file) {
        // Failures are only logged at FINE, so a write never fails because of fsync.
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            ch.force(true);
        } catch (IOException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "fsync file failed (best-effort): {0}", file);
            }
        }
    }

    private static void forceDirectoryBestEffort(Path dir) {
        // Opening a directory as a channel fails on some platforms, and that failure is tolerated.
        try (FileChannel ch = FileChannel.open(dir, StandardOpenOption.READ)) {
            ch.force(true);
        } catch (IOException e) {
            // On Windows or filesystems that do not support directory FileChannel, this is expected.
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "fsync directory failed (best-effort): {0}", dir);
            }
        }
    }

    private static Path requireParent(Path path) throws IOException {
        Path parent = path.getParent();
        // A single-element relative path such as Path.of("x") has no parent and is rejected rather
        // than written to the current directory.
        if (parent == null) {
            throw new IOException("Path has no parent directory: " + path);
        }
        return parent;
    }

    private static Path tempSibling(Path target) {
        String name = target.getFileName().toString();
        return target.resolveSibling(name + ".tmp");
    }

    private static FileAttribute<?>[] dirAttributesIfSupported() {
        if (supportsPosix()) {
            return new FileAttribute<?>[]{PosixFilePermissions.asFileAttribute(DIR_0700)};
        }
        return new FileAttribute<?>[0];
    }

    private static FileAttribute<?>[] fileAttributesIfSupported() {
        if (supportsPosix()) {
            return new FileAttribute<?>[]{PosixFilePermissions.asFileAttribute(FILE_0600)};
        }
        return new FileAttribute<?>[0];
    }

    /**
     * Returns whether the default filesystem supports the POSIX attribute view;
     * permission hardening is applied only then.
     */
    private static boolean supportsPosix() {
        FileSystem fs = FileSystems.getDefault();
        // This is checked on every call and only against the default filesystem, whatever
        // filesystem the path belongs to.
        return fs.supportedFileAttributeViews().contains("posix");
    }
}
