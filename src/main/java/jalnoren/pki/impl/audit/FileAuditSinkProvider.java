package jalnoren.pki.impl.audit;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jalnoren.pki.spi.ProviderConfig;
import jalnoren.pki.spi.audit.AuditSink;
import jalnoren.pki.spi.audit.AuditSinkProvider;

/**
 * Audit sink provider for a file-based audit sink.
 *
 * <p>Provider id: {@code file}.</p>
 *
 * <h2>Configuration keys</h2>
 * <ul>
 *   <li>{@code root}: base directory for audit logs (required)</li>
 * </ul>
 *
 * <p>This provider uses only {@link java.nio.file.Path} semantics.</p>
 */
public class FileAuditSinkProvider implements AuditSinkProvider {

	private static final Logger LOG = Logger.getLogger(FileAuditSinkProvider.class.getName());

	@Override
	public String id() {
		return "file";
	}

	@Override
	public Set<String> supportedKeys() {
		return Set.of("root");
	}

	@Override
	public void validateConfig(final ProviderConfig config) {
		// The interface's default validation runs first.
		AuditSinkProvider.super.validateConfig(config);

		final String rootString = config.require("root");
		// Called only so an unparsable root fails here with InvalidPathException. The result is
		// discarded.
		Path.of(rootString);

		for (final String key : config.properties().keySet()) {
			// Unknown keys are only warned about, never rejected.
			if (!supportedKeys().contains(key)) {
				if (LOG.isLoggable(Level.WARNING)) {
					LOG.warning("Ignoring unknown audit sink configuration key: " + key);
				}
			}
		}
	}

	@Override
	public AuditSink allocate(final ProviderConfig config) {
		Objects.requireNonNull(config, "config");
		// Validation is repeated here, so a config never passed to validateConfig is still
		// checked.
		validateConfig(config);

		final String rootString = config.require("root");
		final Path root = Path.of(rootString);

		// No directory is created here. It appears lazily on the first record.
		return new FileAuditSink(root);
	}
}
