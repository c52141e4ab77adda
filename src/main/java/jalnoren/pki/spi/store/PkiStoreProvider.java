package jalnoren.pki.spi.store;

import jalnoren.pki.spi.ConfigurableProvider;
import jalnoren.pki.spi.ProviderConfig;

/**
 * Provider interface for {@link PkiStore} implementations.
 */
public interface PkiStoreProvider extends ConfigurableProvider<PkiStore> {

    /**
     * Allocates a new configured store instance.
     *
     * @param config the provider configuration snapshot
     * @return a new {@link PkiStore} instance
     */
    @Override
    PkiStore allocate(ProviderConfig config);
}
