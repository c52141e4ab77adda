package jalnoren.pki.impl.audit;

import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jalnoren.pki.spi.ProviderConfig;
import jalnoren.pki.spi.audit.AuditSink;
import jalnoren.pki.spi.audit.AuditSinkProvider;

/**
 * SPI provider for the stdout-backed audit sink.
 *
 * <p>This provider does not define any additional configuration keys.
 * Unknown keys are warned about but otherwise ignored.</p>
 */
public class StdoutAuditSinkProvider implements AuditSinkProvider {

	private static final Logger LOG = Logger.getLogger(StdoutAuditSinkProvider.class.getName());

	@Override
	public String id() {
		return "stdout";
	}

	@Override
	public Set<String> supportedKeys() {
		// With no keys defined, every key present in the configuration is reported as unknown.
		return Collections.emptySet();
	}

	@Override
	public void validateConfig(ProviderConfig config) {
		// Base validation runs first; unknown keys are then only logged, never rejected.
		AuditSinkProvider.super.validateConfig(config);
		for (String k : config.properties().keySet()) {
			if (!supportedKeys().contains(k) && LOG.isLoggable(Level.WARNING)) {
				LOG.warning("Ignoring unknown audit sink configuration key: " + k);
			}
		}
	}

	@Override
	public AuditSink allocate(ProviderConfig config) {
		// Each call returns a new sink.
		validateConfig(config);
		return new StdoutAuditSink();
	}
}
