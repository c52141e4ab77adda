/*
 * Builds, for tests, the same object graph the example builds. The constructor generates one key
 * pair per alias and appends it to a keyring in the given folder. It sets the store and keyring
 * properties only while PkiBootstrap opens the store, the workflow and the framework. It then
 * builds the signing bus and the services on the wired framework. No audit sink is opened, and
 * close() shuts the bus, the workflow and the store in that order.
 */
package jalnoren.pki;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.spec.RSAKeyGenParameterSpec;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.impl.core.DefaultCaService;
import jalnoren.pki.impl.core.DefaultCertificationRequestService;
import jalnoren.pki.impl.core.DefaultIssuanceService;
import jalnoren.pki.impl.core.DefaultRevocationService;
import jalnoren.pki.impl.core.DefaultStatusObjectService;
import jalnoren.pki.impl.core.async.PkiSigningBus;
import jalnoren.pki.impl.framework.x509.bc.BcX509CredentialFramework;
import jalnoren.pki.impl.framework.x509.bc.BcX509CredentialIssuerBackend;
import jalnoren.pki.impl.framework.x509.bc.BcX509StatusObjectGenerator;
import jalnoren.pki.impl.framework.x509.bc.WorkflowProofOfPossessionVerifier;
import jalnoren.pki.spi.bootstrap.PkiBootstrap;
import jalnoren.pki.spi.crypto.SignatureWorkflow;
import jalnoren.pki.spi.store.PkiStore;

/** Test helper: the library wired through PkiBootstrap and the services' constructors, as the example wires it. */
public final class PkiRig implements AutoCloseable {

    /**
     * Key refs are PREFIX + alias + ".prv", and spki cuts that prefix back off to find the key
     * pair.
     */
    public static final String PREFIX = "jalnoren-lib:";
    /**
     * Passed to the issuer backend, the status-object generator and the CA service.
     */
    private static final Duration TTL = Duration.ofSeconds(20);

    /**
     * Filled by the constructor, one pair per alias, and read by spki when the CA service asks for
     * a public key.
     */
    public final Map<String, KeyPair> keys = new HashMap<>();
    public final PkiStore store;
    public final SignatureWorkflow workflow;
    public final PkiSigningBus bus;
    public final BcX509CredentialFramework framework;
    public final DefaultCaService cas;
    public final DefaultCertificationRequestService requests;
    public final DefaultIssuanceService issuance;
    public final DefaultRevocationService revocations;
    public final DefaultStatusObjectService status;

    /** Generates a key pair per alias for {@code algorithm} into a keyring under {@code dir} and opens everything. */
    public PkiRig(Path dir, String algorithm, String... aliases) throws Exception {
        final Path keyring = dir.resolve("keyring.txt");
        for (String alias : aliases) {
            final KeyPair kp = keyPair(algorithm);
            keys.put(alias, kp);
            // TestKeyring.add appends, so a keyring.txt already in dir keeps its earlier entries
            // ahead of the new ones.
            TestKeyring.add(keyring, alias, family(algorithm), kp);
        }
        System.setProperty("jalnoren.pki.store.root", dir.resolve("store").toString());
        System.setProperty("jalnoren.pki.crypto.workflow.keyringPath", keyring.toString());
        // Clearing in finally keeps these properties from reaching later tests even when an open
        // call throws, but they must stay set until all three calls are done.
        try {
            store = PkiBootstrap.openStore();
            workflow = PkiBootstrap.openSignatureWorkflow();
            framework = (BcX509CredentialFramework) PkiBootstrap.openCredentialFramework();
        } finally {
            System.clearProperty("jalnoren.pki.store.root");
            System.clearProperty("jalnoren.pki.crypto.workflow.keyringPath");
        }
        // The bus log sits directly in dir, next to the keyring and the store folder.
        bus = new PkiSigningBus(store, workflow, dir.resolve("signing.log"));
        final BcX509CredentialFramework wired = framework.wired(new BcX509CredentialIssuerBackend(bus, algorithm, TTL),
                new BcX509StatusObjectGenerator(bus, algorithm, TTL), new WorkflowProofOfPossessionVerifier(workflow));
        // The CA service asks spki for a key ref's public key, and spki answers from the keys map
        // filled above.
        cas = new DefaultCaService(store, wired, this::spki, bus, algorithm, TTL);
        requests = new DefaultCertificationRequestService(store, wired);
        issuance = new DefaultIssuanceService(store, wired);
        revocations = new DefaultRevocationService(store);
        status = new DefaultStatusObjectService(store, wired);
    }

    public static KeyRef keyRef(String alias) {
        return new KeyRef(PREFIX + alias + ".prv");
    }

    private EncodedObject spki(KeyRef ref) {
        // For example, "jalnoren-lib:ca.prv" gives "ca". An alias that is not in the map leads to
        // a NullPointerException on the next line.
        final String alias = ref.value().substring(PREFIX.length()).replaceAll("\\.(prv|pub)$", "");
        return new EncodedObject(Encoding.DER, keys.get(alias).getPublic().getEncoded());
    }

    public static KeyPair keyPair(String algorithm) throws Exception {
        if (algorithm.endsWith("withECDSA")) {
            // EC keys here are always P-256, whatever hash the algorithm names.
            return TestKeyring.ec();
        }
        if (algorithm.endsWith("withRSA")) {
            // F4 is the public exponent 65537.
            return TestKeyring.generate("RSA", new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
        }
        // Passing null params makes TestKeyring.generate skip initialize, so the provider's
        // defaults apply.
        return TestKeyring.generate(algorithm, null);
    }

    public static String family(String algorithm) {
        return algorithm.endsWith("withECDSA") ? "ECDSA" : algorithm.endsWith("withRSA") ? "RSA" : algorithm;
    }

    @Override
    public void close() throws Exception {
        // The bus goes first because it uses both the workflow and the store.
        bus.close();
        workflow.close();
        ((AutoCloseable) store).close();
    }
}
