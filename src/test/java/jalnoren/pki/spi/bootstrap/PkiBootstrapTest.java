/*
 * Tests how PkiBootstrap opens each facet from system properties and how providers validate their
 * configuration. A facet property names a provider id, and the properties below it, such as the
 * keyring path for the workflow, supply that provider's settings. Each test sets properties, calls
 * the open methods and checks the concrete type returned or the exception raised. Every property a
 * test may set is cleared after each test.
 */
package jalnoren.pki.spi.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnoren.pki.impl.async.FileBackedAsyncBusProvider;
import jalnoren.pki.impl.audit.FileAuditSink;
import jalnoren.pki.impl.audit.FileAuditSinkProvider;
import jalnoren.pki.impl.audit.InMemoryAuditSinkProvider;
import jalnoren.pki.impl.crypto.zeroecholib.JalnoRenLibSignatureWorkflowProvider;
import jalnoren.pki.impl.framework.x509.bc.BcX509CredentialFrameworkProvider;
import jalnoren.pki.impl.fs.FilesystemPkiStoreProvider;
import jalnoren.pki.spi.ConfigurableProvider;
import jalnoren.pki.spi.ProviderConfig;
import jalnoren.pki.spi.audit.AuditSinkProvider;
import jalnoren.pki.spi.store.PkiStoreProvider;
import jalnoren.pki.impl.audit.InMemoryAuditSink;
import jalnoren.pki.impl.audit.StdoutAuditSink;
import jalnoren.pki.impl.framework.x509.bc.BcX509CredentialFramework;
import jalnoren.pki.impl.fs.FilesystemPkiStore;
import jalnoren.pki.util.async.impl.DurableAsyncBus;

class PkiBootstrapTest {

    /**
     * Every property any test here may set; clearing them after each test keeps settings from
     * carrying into other tests in the same JVM.
     */
    private static final String[] KEYS = {"jalnoren.pki.store", "jalnoren.pki.store.root", "jalnoren.pki.audit",
        "jalnoren.pki.audit.root", "jalnoren.pki.audit.size", "jalnoren.pki.crypto.workflow",
        "jalnoren.pki.crypto.workflow.keyringPath", "jalnoren.pki.async.logPath", "jalnoren.pki.framework"};

    @AfterEach
    void clear() {
        for (String k : KEYS) {
            System.clearProperty(k);
        }
    }

    @Test
    void eachFacetOpensByConfiguration(@TempDir Path dir) throws Exception {
        System.setProperty("jalnoren.pki.store", "fs");
        System.setProperty("jalnoren.pki.store.root", dir.resolve("store").toString());
        System.setProperty("jalnoren.pki.audit", "file");
        System.setProperty("jalnoren.pki.audit.root", dir.resolve("audit").toString());
        System.setProperty("jalnoren.pki.crypto.workflow", "jalnoren-lib");
        System.setProperty("jalnoren.pki.crypto.workflow.keyringPath", dir.resolve("keyring.txt").toString());
        System.setProperty("jalnoren.pki.async.logPath", dir.resolve("async.log").toString());
        System.setProperty("jalnoren.pki.framework", "x509-bc");

        // The store and workflow are closed before the other facets are opened; the keyring file
        // does not exist, and opening still succeeds.
        try (var store = (FilesystemPkiStore) PkiBootstrap.openStore(); var wf = PkiBootstrap.openSignatureWorkflow()) {
            assertEquals("jalnoren-lib", wf.id());
        }
        // Setting only the async log path yields the durable bus.
        assertInstanceOf(DurableAsyncBus.class, PkiBootstrap.openAsyncBus());
        assertInstanceOf(FileAuditSink.class, PkiBootstrap.openAudit());
        assertInstanceOf(BcX509CredentialFramework.class, PkiBootstrap.openCredentialFramework());

        System.setProperty("jalnoren.pki.audit", "memory");
        System.setProperty("jalnoren.pki.audit.size", "3");
        assertInstanceOf(InMemoryAuditSink.class, PkiBootstrap.openAudit());
        System.clearProperty("jalnoren.pki.audit");
        System.clearProperty("jalnoren.pki.audit.size");
        // With neither audit property set, openAudit falls back to the stdout sink.
        assertInstanceOf(StdoutAuditSink.class, PkiBootstrap.openAudit());
    }

    @Test
    void providersRefuseBadConfiguration() {
        // Each provider is paired with a setting it must refuse: no root at all, a blank root, a
        // non-numeric size, a suffix flag of "yes", and a log path containing a NUL character.
        final Map<ConfigurableProvider<?>, Map<String, String>> bad = Map.of(
                new FilesystemPkiStoreProvider(), Map.of(),
                new FileAuditSinkProvider(), Map.of("root", " "),
                new InMemoryAuditSinkProvider(), Map.of("size", "abc"),
                new JalnoRenLibSignatureWorkflowProvider(), Map.of("keyringPath", "k", "requireComponentSuffix", "yes"),
                new FileBackedAsyncBusProvider(), Map.of("logPath", "bad\0path"));
        // The provider id is the assertion message, so a failure names the provider.
        bad.forEach((provider, props) -> assertThrows(IllegalArgumentException.class,
                () -> provider.validateConfig(new ProviderConfig(provider.id(), props)), provider.id()));
        assertThrows(IllegalArgumentException.class, () -> new JalnoRenLibSignatureWorkflowProvider()
                .validateConfig(new ProviderConfig("jalnoren-lib", Map.of("keyringPath", "k", "keyRefPrefix", " "))));
        // The X.509 framework provider refuses a configuration carrying the id "fs" and no
        // properties.
        assertThrows(IllegalArgumentException.class,
                () -> new BcX509CredentialFrameworkProvider().validateConfig(new ProviderConfig("fs", Map.of())));
        // Without an id, a facet with several providers needs one named.
        assertThrows(IllegalStateException.class, () -> SpiSelector.select(AuditSinkProvider.class, null, AuditSinkProvider::id));
        // The store facet resolves without an id, to the fs provider.
        assertEquals("fs", SpiSelector.select(PkiStoreProvider.class, null, PkiStoreProvider::id).id());
    }

    @Test
    void unknownOrMisconfiguredProvidersFail() {
        System.setProperty("jalnoren.pki.store", "nope");
        // An id that no provider has gives IllegalStateException, unlike the
        // IllegalArgumentException a known provider with bad settings gives below.
        assertThrows(IllegalStateException.class, PkiBootstrap::openStore);
        System.setProperty("jalnoren.pki.crypto.workflow", "jalnoren-lib");
        // The workflow is named but no keyring path property is set, so opening fails on its
        // configuration.
        assertThrows(IllegalArgumentException.class, PkiBootstrap::openSignatureWorkflow);
        System.setProperty("jalnoren.pki.audit", "memory");
        System.setProperty("jalnoren.pki.audit.size", "0");
        // A memory audit size of 0 is refused just as a non-numeric size is.
        assertThrows(IllegalArgumentException.class, PkiBootstrap::openAudit);
    }
}
