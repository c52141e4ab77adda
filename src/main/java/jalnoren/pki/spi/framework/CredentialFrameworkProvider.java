package jalnoren.pki.spi.framework;

import jalnoren.pki.spi.ConfigurableProvider;
import jalnoren.pki.spi.ProviderConfig;

/**
 * Provider interface for {@link CredentialFramework} implementations.
 */
public interface CredentialFrameworkProvider extends ConfigurableProvider<CredentialFramework> {

    /**
     * Allocates a new configured framework instance.
     *
     * @param config the provider configuration snapshot
     * @return a new {@link CredentialFramework} instance
     */
    @Override
    CredentialFramework allocate(ProviderConfig config);
}
