/*
 * Provider whose allocate yields an AsyncBus typed with PkiId, Principal, String and Object.
 */
package jalnoren.pki.spi.async;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.spi.ConfigurableProvider;
import jalnoren.pki.util.async.AsyncBus;

public interface AsyncBusProvider extends ConfigurableProvider<AsyncBus<PkiId, Principal, String, Object>> {

}
