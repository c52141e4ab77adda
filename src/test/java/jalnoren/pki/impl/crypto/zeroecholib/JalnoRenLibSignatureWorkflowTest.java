/*
 * Tests the keyring-backed signature workflow obtained from its provider with only a keyringPath
 * setting. Helpers build key references as "jalnoren-lib:" plus the alias plus ".prv" for signing
 * or ".pub" for verifying, submit a request and read its status at once, so every assertion
 * expects the operation to be settled by then. Successes are checked by verifying the signatures,
 * once with the JDK verifier, and failures by the detail code on the returned status. Status sinks
 * registered on the workflow are checked for one-shot delivery.
 */
package jalnoren.pki.impl.crypto.zeroecholib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bouncycastle.jcajce.spec.MLDSAParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnoren.pki.TestKeyring;
import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.AccessContext;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.api.audit.Purpose;
import jalnoren.pki.spi.ProviderConfig;
import jalnoren.pki.spi.crypto.SignatureWorkflow;
import jalnoren.pki.spi.crypto.SignatureWorkflow.OperationStatus;
import jalnoren.pki.spi.crypto.SignatureWorkflow.SignRequest;
import jalnoren.pki.spi.crypto.SignatureWorkflow.State;
import jalnoren.pki.spi.crypto.SignatureWorkflow.VerifyRequest;

class JalnoRenLibSignatureWorkflowTest {

    /**
     * Shared access context for every request: a system principal with purpose SIGN and both
     * optional parts empty.
     */
    private static final AccessContext CTX = new AccessContext(new Principal("system", "test"), new Purpose("SIGN"),
            Optional.empty(), Optional.empty());

    private static EncodedObject bytes(String s) {
        return new EncodedObject(Encoding.BINARY, s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The provider is allocated directly with its id and keyring path, without system properties;
     * the keyring file need not exist yet for this to succeed.
     */
    private static SignatureWorkflow open(Path keyring) {
        return new JalnoRenLibSignatureWorkflowProvider()
                .allocate(new ProviderConfig("jalnoren-lib", Map.of("keyringPath", keyring.toString())));
    }

    /**
     * Reads the status straight after submitting, with no polling.
     */
    private static OperationStatus sign(SignatureWorkflow wf, String alias, String alg, String payload) {
        return wf.status(wf.submitSign(new SignRequest(CTX, new KeyRef("jalnoren-lib:" + alias + ".prv"), alg,
                bytes(payload), Optional.empty(), Optional.empty())));
    }

    private static OperationStatus verify(SignatureWorkflow wf, String alias, String alg, String payload, EncodedObject sig) {
        return wf.status(wf.submitVerify(new VerifyRequest(CTX, alg, bytes(payload), sig,
                Optional.of(new KeyRef("jalnoren-lib:" + alias + ".pub")), Optional.empty(), Optional.empty())));
    }

    @Test
    void signsAndVerifiesWithAndWithoutAProfile(@TempDir Path dir) throws Exception {
        final Path keyring = dir.resolve("keyring.txt");
        final BouncyCastleProvider bc = new BouncyCastleProvider();
        final KeyPair ec = TestKeyring.ec();
        TestKeyring.add(keyring, "ec", "ECDSA", ec);
        // The ML-DSA pair is generated through the BouncyCastle provider instance at the ML-DSA-44
        // parameter set.
        TestKeyring.add(keyring, "mldsa", "ML-DSA", keyPair("ML-DSA", MLDSAParameterSpec.ml_dsa_44, bc));

        // ECDSA goes through an interop profile; ML-DSA has none.
        final Map<String, String> cases = Map.of("ec", "SHA256withECDSA", "mldsa", "ML-DSA");
        try (SignatureWorkflow wf = open(keyring)) {
            for (Map.Entry<String, String> c : cases.entrySet()) {
                final OperationStatus signed = sign(wf, c.getKey(), c.getValue(), "hello");
                assertEquals(State.SUCCEEDED, signed.state(), c.getKey() + " " + signed.detailCode());
                final EncodedObject sig = signed.result().orElseThrow().signature().orElseThrow();
                // The same signature must verify for "hello" and be rejected for "hellO", a
                // one-letter change; a rejection is reported through detailCode, not as a failed
                // operation.
                assertEquals(Optional.of("VERIFIED"), verify(wf, c.getKey(), c.getValue(), "hello", sig).detailCode(), c.getKey());
                assertEquals(Optional.of("REJECTED"), verify(wf, c.getKey(), c.getValue(), "hellO", sig).detailCode(), c.getKey());
            }

            // Cross-checks an ECDSA signature with the JDK's own verifier, so the workflow's
            // output is a standard SHA256withECDSA signature over the raw payload bytes.
            final EncodedObject ecSig = sign(wf, "ec", "SHA256withECDSA", "jdk").result().orElseThrow().signature().orElseThrow();
            final Signature jdk = Signature.getInstance("SHA256withECDSA");
            jdk.initVerify(ec.getPublic());
            jdk.update("jdk".getBytes(StandardCharsets.UTF_8));
            assertTrue(jdk.verify(ecSig.bytes()));

            // Two one-shot sinks each close their own registration when the operation ends.
            final List<State> seen = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                // A one-element array holds the registration so the lambda can refer to it; a
                // local being assigned from register could not be captured inside its own
                // initializer.
                final SignatureWorkflow.Registration[] reg = new SignatureWorkflow.Registration[1];
                reg[0] = wf.register((id, st) -> {
                    if (st.isTerminal()) {
                        seen.add(st.state());
                        // The registration is closed from within its own callback, while the
                        // workflow is delivering the status.
                        reg[0].close();
                    }
                });
            }
            assertEquals(State.SUCCEEDED, sign(wf, "ec", "SHA256withECDSA", "once").state());
            // Only the "once" operation ran after the sinks were registered, so two entries mean
            // each sink saw its terminal status once.
            assertEquals(List.of(State.SUCCEEDED, State.SUCCEEDED), seen);
        }
    }

    /**
     * Generates the pair with the given provider object instead of looking one up by name, so no
     * provider has to be installed in the JVM.
     */
    private static KeyPair keyPair(String alg, java.security.spec.AlgorithmParameterSpec spec, BouncyCastleProvider bc)
            throws Exception {
        final var g = java.security.KeyPairGenerator.getInstance(alg, bc);
        g.initialize(spec);
        return g.generateKeyPair();
    }

    @Test
    void reportsErrorsAsFailedStatuses(@TempDir Path dir) throws Exception {
        final Path keyring = dir.resolve("keyring.txt");
        try (SignatureWorkflow wf = open(keyring)) {
            // The keyring file has not been created yet: opening succeeds, and the sign fails with
            // KEYRING_IO_ERROR.
            assertEquals(Optional.of("KEYRING_IO_ERROR"), sign(wf, "ec", "SHA256withECDSA", "x").detailCode());
        }
        TestKeyring.add(keyring, "ec", "ECDSA", TestKeyring.ec());
        try (SignatureWorkflow wf = open(keyring)) {
            final OperationStatus missing = sign(wf, "nobody", "SHA256withECDSA", "x");
            assertEquals(State.FAILED, missing.state());
            assertEquals(Optional.of("KEY_NOT_FOUND"), missing.detailCode());
            // An ECDSA key used with an RSA algorithm name fails as ALGORITHM_MISMATCH.
            assertEquals(Optional.of("ALGORITHM_MISMATCH"), sign(wf, "ec", "SHA256withRSA", "x").detailCode());
            // A prefix other than "jalnoren-lib:" is refused as INVALID_KEYREF_PREFIX, and a
            // reference without the ".prv" suffix as INVALID_KEYREF_SUFFIX.
            assertEquals(Optional.of("INVALID_KEYREF_PREFIX"), wf.status(wf.submitSign(new SignRequest(CTX,
                    new KeyRef("other:ec.prv"), "SHA256withECDSA", bytes("x"), Optional.empty(), Optional.empty()))).detailCode());
            assertEquals(Optional.of("INVALID_KEYREF_SUFFIX"), wf.status(wf.submitSign(new SignRequest(CTX,
                    new KeyRef("jalnoren-lib:ec"), "SHA256withECDSA", bytes("x"), Optional.empty(), Optional.empty()))).detailCode());
            // Asking for an id never submitted returns a status with UNKNOWN_OPERATION rather than
            // throwing.
            assertEquals(Optional.of("UNKNOWN_OPERATION"), wf.status(new PkiId("never")).detailCode());
            // ECDSA without a digest has no context: the check fails rather than rejecting.
            final OperationStatus noContext = verify(wf, "ec", "ECDSA", "x", bytes("sig"));
            assertEquals(State.FAILED, noContext.state());
            assertEquals(Optional.of("CRYPTO_FAILURE"), noContext.detailCode());
        }
    }
}
