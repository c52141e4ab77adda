package jalnoren.pki.spi.bootstrap;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.spi.ConfigurableProvider;
import jalnoren.pki.spi.ProviderConfig;
import jalnoren.pki.spi.async.AsyncBusProvider;
import jalnoren.pki.spi.audit.AuditSink;
import jalnoren.pki.spi.audit.AuditSinkProvider;
import jalnoren.pki.spi.crypto.SignatureWorkflow;
import jalnoren.pki.spi.crypto.SignatureWorkflowProvider;
import jalnoren.pki.spi.framework.CredentialFramework;
import jalnoren.pki.spi.framework.CredentialFrameworkProvider;
import jalnoren.pki.spi.store.PkiStore;
import jalnoren.pki.spi.store.PkiStoreProvider;
import jalnoren.pki.util.async.AsyncBus;

/**
 * Central bootstrap helpers for discovering PKI SPI providers via {@link java.util.ServiceLoader}.
 *
 * <p>
 * This class centralizes common wiring patterns (selection + configuration) for PKI
 * facets, while providers remain generic {@link ConfigurableProvider}s.
 *
 * <p>
 * The selection mechanism is simple ({@code System.getProperty}); adopters
 * may supply their own selection strategy by instantiating providers directly.
 *
 * <h2>Store</h2>
 *
 * <ul>
 *   <li><b>Selection</b>: {@code -Djalnoren.pki.store=<id>} (optional; defaults to the single discovered provider).</li>
 *   <li><b>Configuration</b>: System properties under prefix {@code jalnoren.pki.store.}</li>
 *   <li>Example: {@code -Djalnoren.pki.store.root=/tmp/pki-store}</li>
 * </ul>
 *
 * <p>
 * For the local filesystem store provider ({@code id()=="fs"}), a missing {@code root}
 * property defaults to {@code Path.of("pki-store")}.
 *
 * <h2>Audit</h2>
 *
 * <ul>
 *   <li><b>Selection</b>: {@code -Djalnoren.pki.audit=<id>} (defaults to {@code "stdout"}).</li>
 *   <li><b>Configuration</b>: System properties under prefix {@code jalnoren.pki.audit.}</li>
 * </ul>
 *
 * <p>
 * For the local filesystem audit provider ({@code id()=="file"}), a missing {@code root}
 * property defaults to {@code Path.of("pki-audit")}.
 *
 * <h2>Async</h2>
 *
 * <ul>
 *   <li><b>Selection</b>: {@code -Djalnoren.pki.async=<id>} (defaults to {@code "file"}).</li>
 *   <li><b>Configuration</b>: System properties under prefix {@code jalnoren.pki.async.}</li>
 * </ul>
 *
 * <p>
 * For the local filesystem async provider ({@code id()=="file"}), a missing {@code logPath}
 * property defaults to {@code Path.of("pki-async")/"async.log"}.
 *
 * <h2>Crypto workflow</h2>
 *
 * <ul>
 *   <li><b>Selection</b>: {@code -Djalnoren.pki.crypto.workflow=<id>} (optional; defaults to single-provider fallback).</li>
 *   <li><b>Configuration</b>: System properties under prefix {@code jalnoren.pki.crypto.workflow.}</li>
 * </ul>
 */
public final class PkiBootstrap {

    /** Diagnostic logger for bootstrap events (logs metadata only). */
    private static final Logger LOG = Logger.getLogger(PkiBootstrap.class.getName());

    /**
     * The selector key has no trailing dot, so it never starts with the prefix below and is not
     * passed to the provider as configuration; the same holds for each backend/prefix pair here.
     */
    private static final String PROP_STORE_BACKEND = "jalnoren.pki.store";
    private static final String PROP_STORE_PREFIX = "jalnoren.pki.store.";

    private static final String PROP_AUDIT_BACKEND = "jalnoren.pki.audit";
    private static final String PROP_AUDIT_PREFIX = "jalnoren.pki.audit.";

    private static final String PROP_CRYPTO_WORKFLOW_BACKEND = "jalnoren.pki.crypto.workflow";
    private static final String PROP_CRYPTO_WORKFLOW_PREFIX = "jalnoren.pki.crypto.workflow.";

    private static final String PROP_ASYNC_BACKEND = "jalnoren.pki.async";
    private static final String PROP_ASYNC_PREFIX = "jalnoren.pki.async.";

    private static final String PROP_FRAMEWORK_BACKEND = "jalnoren.pki.framework";
    private static final String PROP_FRAMEWORK_PREFIX = "jalnoren.pki.framework.";

    private PkiBootstrap() {
        // no instances
        throw new AssertionError("No instances.");
    }

    /**
     * Allocate a {@link PkiStore} provider using {@link PkiStoreProvider}.
     *
     * <p>
     * Selection is controlled by {@value #PROP_STORE_BACKEND}. Configuration properties are
     * read from JVM system properties under {@value #PROP_STORE_PREFIX} and passed to the
     * selected provider via {@link jalnoren.pki.spi.ProviderConfig}.
     *
     * <p>
     * If the selected backend is {@code fs} and no {@code root} property is provided,
     * this method defaults {@code root} to {@code Path.of("pki-store")}.
     *
     * @return allocated store instance
     * @throws IllegalStateException if no provider is found or the selection is ambiguous
     * @implNote This is a convenience bootstrap method based on {@link java.util.ServiceLoader} and
     *           {@code System.getProperty(...)}. Adopters may implement their own selection logic.
     * @implSpec Uses {@link java.util.ServiceLoader#load(Class)} to discover {@link PkiStoreProvider}
     *           services on the classpath/module-path.
     */
    public static PkiStore openStore() {
        // Unset means null, and SpiSelector then accepts only a class path with exactly one store
        // provider.
        final String requestedId = System.getProperty(PROP_STORE_BACKEND);

        final PkiStoreProvider provider = SpiSelector.select(PkiStoreProvider.class, requestedId, PkiStoreProvider::id);

        // The put below needs this map to be mutable.
        final Map<String, String> props = SpiSystemProperties.readPrefixed(PROP_STORE_PREFIX);

        // Default root for the filesystem store when none is configured.
        if ("fs".equals(provider.id()) && !props.containsKey("root")) {
            // A relative path, "pki-store", resolved against the working directory by whoever
            // opens it.
            props.put("root", Path.of("pki-store").toString());
        }

        // Built after the default is inserted, so the provider and the log line both see root.
        final ProviderConfig cfg = new ProviderConfig(provider.id(), props);

        if (LOG.isLoggable(Level.INFO)) {
            // Only key names are logged, never values, so configured paths or settings stay out of
            // the log.
            LOG.info("Selected store provider: " + provider.id() + " (keys: " + props.keySet() + ")");
        }
        return provider.allocate(cfg);
    }

    /**
     * Allocate an {@link AuditSink} provider using {@link AuditSinkProvider}.
     *
     * <p>
     * Selection is controlled by {@value #PROP_AUDIT_BACKEND}, defaulting to {@code "stdout"}.
     * Configuration properties are read from JVM system properties under
     * {@value #PROP_AUDIT_PREFIX} and passed to the selected provider via
     * {@link jalnoren.pki.spi.ProviderConfig}.
     *
     * <p>
     * If the selected backend is {@code file} and no {@code root} property is provided,
     * this method defaults {@code root} to {@code Path.of("pki-audit")}.
     *
     * @return allocated audit sink instance
     * @throws IllegalStateException if no provider is found or the selection is ambiguous
     * @implNote This is a convenience bootstrap method based on {@link java.util.ServiceLoader} and
     *           {@code System.getProperty(...)}. Adopters may implement their own selection logic.
     * @implSpec Uses {@link java.util.ServiceLoader#load(Class)} to discover {@link AuditSinkProvider}
     *           services on the classpath/module-path.
     */
    public static AuditSink openAudit() {
        // Unlike the store, a default id is always applied, so the single-provider fallback never
        // runs: a class path holding only a non-"stdout" audit provider fails unless this property
        // names it.
        String requestedId = System.getProperty(PROP_AUDIT_BACKEND);
        if (requestedId == null) {
            requestedId = "stdout";
        }

        final AuditSinkProvider provider = SpiSelector.select(AuditSinkProvider.class, requestedId, AuditSinkProvider::id);

        final Map<String, String> props = SpiSystemProperties.readPrefixed(PROP_AUDIT_PREFIX);

        // Default root for the file audit sink when none is configured.
        if ("file".equals(provider.id()) && !props.containsKey("root")) {
            props.put("root", Path.of("pki-audit").toString());
        }

        final ProviderConfig cfg = new ProviderConfig(provider.id(), props);

        if (LOG.isLoggable(Level.INFO)) {
            LOG.info("Selected audit provider: " + provider.id() + " (keys: " + props.keySet() + ")");
        }
        return provider.allocate(cfg);
    }

    /**
     * Allocate a {@link SignatureWorkflow} provider using
     * {@link SignatureWorkflowProvider}.
     *
     * <p>
     * Selection is controlled by {@value #PROP_CRYPTO_WORKFLOW_BACKEND}. Configuration
     * properties are read from JVM system properties under
     * {@value #PROP_CRYPTO_WORKFLOW_PREFIX} and passed to the selected provider
     * via {@link jalnoren.pki.spi.ProviderConfig}.
     *
     * @return allocated workflow implementation
     * @throws IllegalStateException if no provider is found or the selection is ambiguous
     * @implNote This is a convenience bootstrap method based on {@link java.util.ServiceLoader}
     *           and {@code System.getProperty(...)}. Adopters may implement their own selection logic.
     * @implSpec Uses {@link java.util.ServiceLoader#load(Class)} to discover
     *           {@link SignatureWorkflowProvider} services on the classpath/module-path.
     */
    public static SignatureWorkflow openSignatureWorkflow() {
        // No default id, so an unset property requires exactly one workflow provider on the class
        // path. No local default is injected for any workflow provider.
        final String requestedId = System.getProperty(PROP_CRYPTO_WORKFLOW_BACKEND);

        final SignatureWorkflowProvider provider = SpiSelector.select(SignatureWorkflowProvider.class, requestedId, SignatureWorkflowProvider::id);

        final Map<String, String> props = SpiSystemProperties.readPrefixed(PROP_CRYPTO_WORKFLOW_PREFIX);
        final ProviderConfig cfg = new ProviderConfig(provider.id(), props);

        if (LOG.isLoggable(Level.INFO)) {
            LOG.info("Selected crypto workflow provider: " + provider.id() + " (keys: " + props.keySet() + ")");
        }
        return provider.allocate(cfg);
    }

    /**
     * Opens the async bus. The id defaults to "file", so, as with audit, an unset property never
     * falls back to a lone provider with another id.
     */
    public static AsyncBus<PkiId, Principal, String, Object> openAsyncBus() {
        String requestedId = System.getProperty(PROP_ASYNC_BACKEND);
        if (requestedId == null) {
            requestedId = "file";
        }

        final AsyncBusProvider provider = SpiSelector.select(AsyncBusProvider.class, requestedId, AsyncBusProvider::id);

        final Map<String, String> props = SpiSystemProperties.readPrefixed(PROP_ASYNC_PREFIX);

        // Local defaults.
        if ("file".equals(provider.id()) && !props.containsKey("logPath")) {
            // Yields "pki-async/async.log" with the platform separator, relative to the working
            // directory.
            props.put("logPath", Path.of("pki-async").resolve("async.log").toString());
        }

        final ProviderConfig cfg = new ProviderConfig(provider.id(), props);

        if (LOG.isLoggable(Level.INFO)) {
            LOG.info("Selected async bus provider: " + provider.id() + " (keys: " + props.keySet() + ")");
        }
        return provider.allocate(cfg);
    }

    /**
     * Opens the credential framework. No default id, so an unset property needs exactly one
     * discovered provider; no defaults are injected.
     */
    public static CredentialFramework openCredentialFramework() {
        final String requestedId = System.getProperty(PROP_FRAMEWORK_BACKEND);

        final CredentialFrameworkProvider provider = SpiSelector.select(CredentialFrameworkProvider.class, requestedId, CredentialFrameworkProvider::id);

        final Map<String, String> props = SpiSystemProperties.readPrefixed(PROP_FRAMEWORK_PREFIX);
        final ProviderConfig cfg = new ProviderConfig(provider.id(), props);

        if (LOG.isLoggable(Level.INFO)) {
            LOG.info("Selected credential framework provider: " + provider.id() + " (keys: " + props.keySet() + ")");
        }
        return provider.allocate(cfg);
    }

    /**
     * Log supported configuration keys for a provider at FINE log level.
     *
     * @param provider provider instance
     * @implNote This is a documentation-oriented diagnostic hook. It does not validate configuration.
     */
    public static <T> void logSupportedKeys(final ConfigurableProvider<T> provider) {
        Objects.requireNonNull(provider, "provider");
        // Guarded so supportedKeys() is not called unless FINE is enabled.
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Provider '" + provider.id() + "' supports keys: " + provider.supportedKeys());
        }
    }

}
