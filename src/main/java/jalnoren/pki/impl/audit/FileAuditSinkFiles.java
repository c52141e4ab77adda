/*
 * Lists every regular file ending in .audit.log.gz below a base directory, recursively, as an
 * immutable path-sorted list that FileAuditSink scans for search and id lookup.
 */
package jalnoren.pki.impl.audit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Helper for listing daily audit files below a base directory.
 */
final class FileAuditSinkFiles {

    private FileAuditSinkFiles() {
        // no instances
    }

    static List<Path> listDailyFiles(final Path baseDir) {
        if (baseDir == null) {
            throw new IllegalArgumentException("baseDir must not be null");
        }
        // A missing base directory yields an empty list, not an error.
        if (!Files.isDirectory(baseDir)) {
            return List.of();
        }

        final List<Path> out = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(baseDir)) {
            walk
                    .filter(path -> Files.isRegularFile(path))
                    .filter(path -> path.getFileName().toString().endsWith(".audit.log.gz"))
                    .forEach(out::add);
        } catch (final IOException ex) {
            throw new IllegalStateException("Failed to list audit files.", ex);
        }
        // Zero-padded date names make natural path order chronological, so getById checks older
        // days first.
        out.sort(Comparator.naturalOrder());
        return List.copyOf(out);
    }
}
