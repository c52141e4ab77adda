package jalnoren.pki.impl.audit;

import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jalnoren.pki.spi.ProviderConfig;
import jalnoren.pki.spi.audit.AuditSink;
import jalnoren.pki.spi.audit.AuditSinkProvider;

/**
 * SPI provider for an in-memory audit sink.
 *
 * <h2>Configuration</h2>
 * This provider is responsible for validating the keys it defines:
 * <ul>
 *   <li>{@code size} (optional): positive integer bounding the number of retained events</li>
 * </ul>
 */
public class InMemoryAuditSinkProvider implements AuditSinkProvider {

	private static final Logger LOG = Logger.getLogger(InMemoryAuditSinkProvider.class.getName());


	@Override
	public String id() {
		return "memory";
	}

	@Override
	public Set<String> supportedKeys() {
		return Set.of("size");
	}

	@Override
	public void validateConfig(ProviderConfig config) {
		AuditSinkProvider.super.validateConfig(config);

		// A present size must parse as an integer and be positive; "abc" fails as non-integer, "0"
		// or "-5" as non-positive.
		final Optional<String> sizeStr = config.get("size");
		if (sizeStr.isPresent()) {
			int size = parseInt(sizeStr.get(), "size");
			if (size <= 0) {
				throw new IllegalArgumentException("Configuration key 'size' must be positive.");
			}
		}

		// Warn on unknown keys (best-effort).
		for (String k : config.properties().keySet()) {
			if (!supportedKeys().contains(k) && LOG.isLoggable(Level.WARNING)) {
				LOG.warning("Ignoring unknown audit sink configuration key: " + k);
			}
		}
	}

	@Override
	public AuditSink allocate(ProviderConfig config) {
		// Configuration is validated again here, so an invalid size fails before any sink is
		// created.
		validateConfig(config);

		final Optional<String> sizeStr = config.get("size");
		if (sizeStr.isPresent()) {
			return new InMemoryAuditSink(parseInt(sizeStr.get(), "size"));
		}
		return new InMemoryAuditSink();
	}

	/**
	 * Integer.parseInt does not trim, so " 5" is rejected; the failure is rethrown naming the key.
	 */
	private static int parseInt(String value, String keyName) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Configuration key '" + keyName + "' must be an integer.", ex);
		}
	}
}
