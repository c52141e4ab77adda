/*
 * ConfigurableProvider specialised so allocate returns an AuditSink.
 */
package jalnoren.pki.spi.audit;

import jalnoren.pki.spi.ConfigurableProvider;
import jalnoren.pki.spi.ProviderConfig;

public interface AuditSinkProvider extends ConfigurableProvider<AuditSink> {

    @Override
    AuditSink allocate(ProviderConfig config);
}
