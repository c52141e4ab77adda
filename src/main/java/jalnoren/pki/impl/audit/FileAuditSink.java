package jalnoren.pki.impl.audit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.AuditEvent;
import jalnoren.pki.api.audit.AuditQuery;
import jalnoren.pki.spi.audit.AuditSink;

/**
 * File-backed implementation of an append-only, searchable audit sink.
 *
 * <p>
 * Each audit event is written to a gzip-compressed file based on the UTC date of the
 * event timestamp.
 * </p>
 *
 * <p>
 * Security design:
 * </p>
 * <ul>
 * <li>Append-only; records are never rewritten in place</li>
 * <li>UTF-8 encoded lines</li>
 * <li>No dependency on serialization frameworks</li>
 * <li>Fail-fast on I/O errors</li>
 * </ul>
 */
public final class FileAuditSink implements AuditSink, SearchableAuditSink {

	private static final Logger LOG = Logger.getLogger(FileAuditSink.class.getName());

	private final Path baseDir;

	/**
	 * Creates a file-backed audit sink rooted at the given base directory.
	 *
	 * @param baseDir base directory for audit files
	 */
	public FileAuditSink(final Path baseDir) {
		this.baseDir = baseDir;
		LOG.log(Level.INFO, "FileAuditSink enabled; baseDir name={0}", baseDir);
	}

	@Override
	public void record(final AuditEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event must not be null");
		}

		// The event's own timestamp picks the file, in UTC, not the write time. A late-recorded
		// event lands in its own day's file.
		final Path file = dailyFile(baseDir, event.time());
		// Directories and the file are created, and permissions re-applied, on every record call.
		ensureSecurePath(file.getParent(), file);

		final String line = AuditEventCodec.encodeLine(event);
		final byte[] bytes = line.getBytes(StandardCharsets.UTF_8);

		final OpenOption[] opts = { StandardOpenOption.CREATE, StandardOpenOption.WRITE,
				StandardOpenOption.APPEND };

		// Each call appends one complete gzip member, so a day file is a concatenation of members.
		// scanFile reads it that way.
		try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(file, opts));
				GZIPOutputStream gzip = new GZIPOutputStream(os, true)) {
			gzip.write(bytes);
		} catch (final IOException ex) {
			if (LOG.isLoggable(Level.SEVERE)) {
				LOG.log(Level.SEVERE, "Failed to write audit record to file: " + file.getFileName(), ex);
			}
			// Failures surface as unchecked exceptions, so the caller is not left believing the
			// event was recorded.
			throw new IllegalStateException("Failed to write audit event.", ex);
		}
	}

	@Override
	public List<AuditEvent> search(final AuditQuery query) {
		if (query == null) {
			throw new IllegalArgumentException("query must not be null");
		}

		// Files come in path order. Zero-padded names make that chronological.
		final List<Path> files = FileAuditSinkFiles.listDailyFiles(baseDir);
		if (files.isEmpty()) {
			return List.of();
		}

		if (LOG.isLoggable(Level.FINE)) {
			LOG.log(Level.FINE, "FileAuditSink search scanning {0} file(s).", files.size());
		}

		final List<AuditEvent> out = new ArrayList<>();
		for (final Path f : files) {
			scanFile(f, query, out, null);
		}

		// The result order comes from auditOrder, not from file or line order.
		out.sort(AuditEvent.auditOrder());
		// No limit is applied here; all matches are returned.
		return List.copyOf(out);
	}

	@Override
	public Optional<AuditEvent> getById(final PkiId eventId) {
		if (eventId == null) {
			throw new IllegalArgumentException("eventId must not be null");
		}

		final List<Path> files = FileAuditSinkFiles.listDailyFiles(baseDir);

		for (final Path f : files) {
			// A fresh list per file, so the first match found stops the search.
			final List<AuditEvent> found = new ArrayList<>();
			scanFile(f, null, found, eventId);
			if (!found.isEmpty()) {
				return Optional.of(found.get(0));
			}
		}
		return Optional.empty();
	}

	// ---------------------------------------------------------------------
	// Internal scanning
	// ---------------------------------------------------------------------

	private void scanFile(final Path file, final AuditQuery queryOrNull, final List<AuditEvent> out,
			final PkiId idOrNull) {

		// A path that is gone or not a regular file is skipped.
		if (!Files.isRegularFile(file)) {
			return;
		}

		try (InputStream fis = new BufferedInputStream(Files.newInputStream(file))) {

			try (PushbackInputStream pb = new PushbackInputStream(fis, 1)) {
				while (true) {
					// One byte is peeked to detect end of input before opening a member.
					// GZIPInputStream reads a header on construction and fails on an empty stream.
					final int peek = pb.read();
					if (peek == -1) {
						break; // end of file
					}
					pb.unread(peek);

					// Wrap the underlying stream so that GZIP stream termination
					// (which may attempt to close the wrapper) does not close 'pb'
					// as well.
					try (GZIPInputStream gzip = new GZIPInputStream(new CloseShieldInputStream(pb))) {
						readLinesFromMember(gzip, queryOrNull, out, idOrNull);
					}

					// If we already found a match for a single id lookup, stop
					// scanning further.
					if (idOrNull != null && !out.isEmpty()) {
						// For an id lookup the first match is enough.
						break;
					}
				}
			}
		} catch (final IOException ex) {
			if (LOG.isLoggable(Level.SEVERE)) {
				LOG.log(Level.SEVERE, "Failed to read audit file: " + file.getFileName(), ex);
			}
			throw new IllegalStateException("Failed to read audit file: " + file, ex);
		}
	}

	private void readLinesFromMember(final InputStream gzip, final AuditQuery queryOrNull,
			final List<AuditEvent> out, final PkiId idOrNull) throws IOException {

		// Collect raw bytes per line and decode as UTF-8, matching the encoding used when writing.
		final ByteArrayOutputStream line = new ByteArrayOutputStream(256);
		int b;
		// Bytes are split on '\n' before decoding. That byte never occurs inside a multi-byte
		// UTF-8 sequence, so characters are not broken.
		while ((b = gzip.read()) != -1) {
			if (b == '\n') {
				processLine(line.toString(StandardCharsets.UTF_8), queryOrNull, out, idOrNull);
				line.reset();

				if (idOrNull != null && !out.isEmpty()) {
					return;
				}
			} else {
				line.write(b);
			}
		}

		// last line without trailing '\n'
		if (line.size() > 0) {
			processLine(line.toString(StandardCharsets.UTF_8), queryOrNull, out, idOrNull);
		}
	}

	private void processLine(final String line, final AuditQuery queryOrNull, final List<AuditEvent> out,
			final PkiId idOrNull) {

		// Blank lines are skipped without a warning.
		if (line == null || line.isBlank()) {
			return;
		}

		final AuditEvent e;
		try {
			// A corrupt line is logged and skipped, so results may omit it.
			e = AuditEventCodec.decodeLine(line);
		} catch (final RuntimeException ex) {
			// Corrupt line must not break entire audit history.
			LOG.log(Level.WARNING, "Corrupted audit record encountered; skipping.", ex);
			return;
		}

		if (idOrNull != null) {
			// The event id is derived from the event; compute it and compare.
			if (AuditEventCodec.eventId(e).equals(idOrNull)) {
				out.add(e);
			}
			return;
		}

		// Only reached when both query and id are null. search rejects a null query, so search
		// never takes this path.
		if (queryOrNull == null) {
			// "list all" path
			out.add(e);
			return;
		}

		if (e.matches(queryOrNull)) {
			out.add(e);
		}
	}

	// ---------------------------------------------------------------------
	// File & path management
	// ---------------------------------------------------------------------

	private static Path dailyFile(final Path baseDir, final Instant time) {
		final LocalDate date = LocalDate.ofInstant(time, ZoneOffset.UTC);
		final String yyyy = String.format("%04d", date.getYear());
		final String mm = String.format("%02d", date.getMonthValue());
		// Layout is yyyy/mm/yyyy-mm-dd.audit.log.gz below baseDir, zero-padded.
		final String filename = String.format("%04d-%02d-%02d.audit.log.gz", date.getYear(), date.getMonthValue(),
				date.getDayOfMonth());
		return baseDir.resolve(yyyy).resolve(mm).resolve(filename);
	}

	private void ensureSecurePath(final Path dir, final Path file) {

		try {
			Files.createDirectories(dir);
		} catch (final IOException ex) {
			LOG.log(Level.SEVERE, "Failed to create audit directory.", ex);
			throw new IllegalStateException("Failed to create audit directory: " + dir, ex);
		}

		// Only the month directory is restricted. The year directory and baseDir keep their
		// defaults.
		applyDirectoryPermissions(dir);

		if (!Files.exists(file)) {
			try {
				Files.createFile(file);
			} catch (final FileAlreadyExistsException ex) {
				// Created concurrently between the exists check and createFile;
				// the file exists, so proceed normally.
			} catch (final IOException ex) {
				if (LOG.isLoggable(Level.SEVERE)) {
					LOG.log(Level.SEVERE, "Failed to create audit file: " + file.getFileName(), ex);
				}
				throw new IllegalStateException("Failed to create audit file: " + file, ex);
			}
		}

		applyFilePermissions(file);
	}

	private void applyDirectoryPermissions(final Path dir) {
		if (supportsPosix()) {
			try {
				final Set<PosixFilePermission> dirPerms = PosixFilePermissions.fromString("rwx------");
				// Permission failures only warn, and the write still proceeds.
				Files.setPosixFilePermissions(dir, dirPerms);
			} catch (final IOException ex) {
				LOG.log(Level.WARNING, "Failed to apply POSIX permissions to audit directory.", ex);
			}
			return;
		}

		// Non-POSIX fallback sets owner bits only. Failure is logged, never thrown.
		final boolean r = dir.toFile().setReadable(true, true);
		final boolean w = dir.toFile().setWritable(true, true);
		final boolean x = dir.toFile().setExecutable(true, true);

		if (!r || !w || !x) {
			LOG.log(Level.WARNING, "Failed to apply basic permissions to audit directory (non-POSIX FS).");
		}
	}

	private void applyFilePermissions(final Path file) {
		if (supportsPosix()) {
			try {
				final Set<PosixFilePermission> filePerms = PosixFilePermissions.fromString("rw-------");
				Files.setPosixFilePermissions(file, filePerms);
			} catch (final IOException ex) {
				LOG.log(Level.WARNING, "Failed to apply POSIX permissions to audit file.", ex);
			}
			return;
		}

		final boolean r = file.toFile().setReadable(true, true);
		final boolean w = file.toFile().setWritable(true, true);
		final boolean x = file.toFile().setExecutable(false, true);

		if (!r || !w || !x) {
			LOG.log(Level.WARNING, "Failed to apply basic permissions to audit file (non-POSIX FS).");
		}
	}

	private static boolean supportsPosix() {
		// Asks the default file system, not the one baseDir belongs to.
		return FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
	}

	/**
	 * A non-closing filter input stream.
	 *
	 * <p>
	 * {@link GZIPInputStream#close()} delegates to {@code inf.end()} and then closes the
	 * underlying input stream. For multi-member gzip files, this can accidentally close
	 * a shared, pushback-backed stream used to unread peeked bytes. This wrapper prevents
	 * that cascade.
	 * </p>
	 *
	 * <p><strong>Invariant:</strong> callers must explicitly close the underlying stream
	 * (e.g. via try-with-resources on the {@link PushbackInputStream}).</p>
	 */
	private static final class CloseShieldInputStream extends FilterInputStream {
		private CloseShieldInputStream(final InputStream in) {
			super(in);
		}

		/**
		 * close() is a no-op, so closing each member's GZIPInputStream leaves the shared pushback
		 * stream open for the next member.
		 */
		@Override
		public void close() throws IOException {
			// Intentionally no-op. Owned by the outer try-with-resources.
		}
	}
}
