package jalnoren.pki.impl.fs;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jalnoren.pki.spi.ProviderConfig;
import jalnoren.pki.spi.store.PkiStore;
import jalnoren.pki.spi.store.PkiStoreProvider;

/**
 * SPI provider for the filesystem-based PKI store implementation.
 *
 * <p>
 * Configuration keys:
 * </p>
 * <ul>
 *   <li><b>root</b>: required filesystem root directory for the store.</li>
 * </ul>
 *
 * <p>
 * Note: {@link FsPkiStoreOptions} are not configurable via ProviderConfig;
 * {@link FsPkiStoreOptions#defaults()} are used.
 * </p>
 */
public final class FilesystemPkiStoreProvider implements PkiStoreProvider {

    private static final Logger LOG = Logger.getLogger(FilesystemPkiStoreProvider.class.getName());

    @Override
    public String id() {
        // The provider is selected by this identifier.
        return "fs";
    }

    @Override
    public Set<String> supportedKeys() {
        return Set.of("root");
    }

    @Override
    public void validateConfig(ProviderConfig config) {
        PkiStoreProvider.super.validateConfig(config);
        String rootString = config.require("root");
        // Parsing here makes an invalid root string fail during validation, before any store is
        // opened.
        Path.of(rootString);
        // Optional: warn about unknown keys (does not fail)
        for (String key : config.properties().keySet()) {
            if (!supportedKeys().contains(key)) {
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.warning("Ignoring unknown PKI store configuration key: " + key);
                }
            }
        }
    }

    @Override
    public PkiStore allocate(ProviderConfig config) {
        Objects.requireNonNull(config, "config");
        // Validation is repeated so configs that never went through validateConfig are still
        // checked.
        validateConfig(config);

        String rootString = config.require("root");
        Path root = Path.of(rootString);

        // Options are fixed to defaults, because ProviderConfig supports only the root key.
        FsPkiStoreOptions options = FsPkiStoreOptions.defaults();
        return new FilesystemPkiStore(root, options);
    }
}
