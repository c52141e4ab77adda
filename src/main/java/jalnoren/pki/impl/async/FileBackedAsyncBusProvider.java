package jalnoren.pki.impl.async;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.spi.ProviderConfig;
import jalnoren.pki.spi.async.AsyncBusProvider;
import jalnoren.pki.util.async.AsyncBus;
import jalnoren.pki.util.async.codec.ResultCodec;
import jalnoren.pki.util.async.impl.AppendOnlyLineStore;
import jalnoren.pki.util.async.impl.DurableAsyncBus;

/**
 * Provider that creates a durable file-backed async bus implementation using {@link DurableAsyncBus} and {@link AppendOnlyLineStore}.
 *
 * <p>The provider exists to support asynchronous orchestration via {@link jalnoren.pki.util.async.AsyncBus} and must not
 * expose infrastructure implementation details to core logic.</p>
 *
 */
public final class FileBackedAsyncBusProvider implements AsyncBusProvider {

	private static final Logger LOG = Logger.getLogger(FileBackedAsyncBusProvider.class.getName());

	/**
	 * Property key for the operation log path.
	 *
	 * <p>The key configures infrastructure and must not be interpreted as cryptographic parameter selection.</p>
	 */
	public static final String KEY_LOG_PATH = "logPath";

	/**
	 * Creates a file-backed async bus provider.
	 */
	public FileBackedAsyncBusProvider() {
	}

	/**
	 * Returns the provider identifier.
	 *
	 * @return provider identifier
	 */
	@Override
	public String id() {
		return "file";
	}

	/**
	 * Returns supported configuration keys.
	 *
	 * @return supported keys
	 */
	@Override
	public Set<String> supportedKeys() {
		return Set.of(KEY_LOG_PATH);
	}

	/**
	 * Validates the provider configuration.
	 *
	 * <p>The method checks that the log path (or its default) is a valid path and logs unknown keys at WARNING.</p>
	 *
	 * @param config provider configuration
	 */
	@Override
	public void validateConfig(ProviderConfig config) {
		AsyncBusProvider.super.validateConfig(config);
		Map<String,String> props = config.properties();

		// The default is the relative path pki-async/async.log, resolved against the working
		// directory. allocate repeats the same default, so the two must stay in step.
		String logPath = props.getOrDefault(KEY_LOG_PATH, Path.of("pki-async").resolve("async.log").toString());
		// The result is discarded. The call exists only so that a malformed path fails here,
		// through InvalidPathException, rather than later in allocate.
		Path.of(logPath);

		// Unknown keys are only warned about, never rejected, so a misspelled key silently falls
		// back to the default path.
		for(String key : props.keySet()) {
			if(!supportedKeys().contains(key)) {
				// The guard skips the string concatenation when WARNING is not enabled.
				if(LOG.isLoggable(Level.WARNING))
					LOG.warning("Ignoring unknown async bus configuration key: " + key);
			}
		}
	}

	/**
	 * Allocates a file-backed async bus.
	 *
	 * <p>The returned bus must persist operation state and completion records via the append-only log store.</p>
	 *
	 * @param config provider configuration
	 * @return async bus instance
	 */
	@Override
	public AsyncBus<PkiId,Principal,String,Object> allocate(ProviderConfig config) {
		// The null check comes first, so a null config fails with a message naming "config" before
		// validation reads its properties.
		Objects.requireNonNull(config, "config");
		// Validation runs before any file is touched, so an invalid path never reaches the store.
		validateConfig(config);

		Map<String,String> props = config.properties();
		String logPath = props.getOrDefault(KEY_LOG_PATH, Path.of("pki-async").resolve("async.log").toString());

		AppendOnlyLineStore store = new AppendOnlyLineStore(Path.of(logPath));
		ResultCodec<Object> resultCodec = ResultCodec.none();

		// The codec order must match the generic parameter order: PkiId operation ids, Principal
		// owners, String endpoints, then Object results.
		return new DurableAsyncBus<>(
				PkiCodecs.PKI_ID,
				PkiCodecs.PRINCIPAL,
				PkiCodecs.STRING,
				resultCodec,
				store
		);
	}
}
