package jalnoren.pki.spi.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnoren.pki.impl.audit.FileAuditSink;
import jalnoren.pki.impl.audit.InMemoryAuditSink;
import jalnoren.pki.impl.audit.StdoutAuditSink;
import jalnoren.pki.impl.framework.x509.bc.BcX509CredentialFramework;
import jalnoren.pki.impl.fs.FilesystemPkiStore;
import jalnoren.pki.util.async.impl.DurableAsyncBus;

class PkiBootstrapTest {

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

        try (var store = (FilesystemPkiStore) PkiBootstrap.openStore(); var wf = PkiBootstrap.openSignatureWorkflow()) {
            assertEquals("jalnoren-lib", wf.id());
        }
        assertInstanceOf(DurableAsyncBus.class, PkiBootstrap.openAsyncBus());
        assertInstanceOf(FileAuditSink.class, PkiBootstrap.openAudit());
        assertInstanceOf(BcX509CredentialFramework.class, PkiBootstrap.openCredentialFramework());

        System.setProperty("jalnoren.pki.audit", "memory");
        System.setProperty("jalnoren.pki.audit.size", "3");
        assertInstanceOf(InMemoryAuditSink.class, PkiBootstrap.openAudit());
        System.clearProperty("jalnoren.pki.audit");
        System.clearProperty("jalnoren.pki.audit.size");
        assertInstanceOf(StdoutAuditSink.class, PkiBootstrap.openAudit());
    }

    @Test
    void readPrefixedStripsThePrefixAndIsMutable() {
        System.setProperty("jalnoren.pki.store", "fs");
        System.setProperty("jalnoren.pki.store.root", "/tmp/x");
        final Map<String, String> props = SpiSystemProperties.readPrefixed("jalnoren.pki.store.");
        assertEquals(Map.of("root", "/tmp/x"), props);
        props.put("other", "y");
    }

    @Test
    void unknownOrMisconfiguredProvidersFail() {
        System.setProperty("jalnoren.pki.store", "nope");
        assertThrows(IllegalStateException.class, PkiBootstrap::openStore);
        System.setProperty("jalnoren.pki.crypto.workflow", "jalnoren-lib");
        assertThrows(IllegalArgumentException.class, PkiBootstrap::openSignatureWorkflow);
        System.setProperty("jalnoren.pki.audit", "memory");
        System.setProperty("jalnoren.pki.audit.size", "0");
        assertThrows(IllegalArgumentException.class, PkiBootstrap::openAudit);
    }
}
