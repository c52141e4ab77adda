/*
 * Service provider with id "x509-bc" that supports no configuration keys. validateConfig runs the
 * interface's default check and then warns about each key present, and allocate validates before
 * returning a new default framework whose issuer and status generator are unwired.
 */
package jalnoren.pki.impl.framework.x509.bc;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jalnoren.pki.spi.ProviderConfig;
import jalnoren.pki.spi.framework.CredentialFramework;
import jalnoren.pki.spi.framework.CredentialFrameworkProvider;

public final class BcX509CredentialFrameworkProvider implements CredentialFrameworkProvider {

    private static final Logger LOG = Logger.getLogger(BcX509CredentialFrameworkProvider.class.getName());

    @Override
    public String id() {
        return "x509-bc";
    }

    @Override
    public Set<String> supportedKeys() {
        return Set.of();
    }

    @Override
    public void validateConfig(ProviderConfig config) {
        CredentialFrameworkProvider.super.validateConfig(config);
        // With an empty supportedKeys set, every key given is logged as unknown, yet none of them
        // fails validation.
        for (String k : config.properties().keySet()) {
            if (!supportedKeys().contains(k) && LOG.isLoggable(Level.WARNING)) {
                LOG.warning("Ignoring unknown credential framework configuration key: " + k);
            }
        }
    }

    @Override
    public CredentialFramework allocate(ProviderConfig config) {
        validateConfig(config);
        return new BcX509CredentialFramework();
    }
}
