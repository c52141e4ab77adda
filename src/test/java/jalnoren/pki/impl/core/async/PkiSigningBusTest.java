/*
 * Exercises the signing bus end to end against a PkiRig, which supplies a store, a signature
 * workflow, key pairs and a default bus. Each test submits through submitSign and then drives
 * completion with the await helper, which sweeps the bus and polls status until the state is
 * terminal. A result is taken once through consumeResult and checked with the JDK verifier, and
 * the store is read directly to confirm what happened to workflow state records. A second bus
 * built over the same store with a recording proxy shows which principal each submission reaches
 * the workflow with.
 */
package jalnoren.pki.impl.core.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnoren.pki.PkiRig;
import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiException;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.AccessContext;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.api.audit.Purpose;
import jalnoren.pki.api.orch.OrchestrationDurabilityPolicy;
import jalnoren.pki.api.orch.WorkflowStateRecord;
import jalnoren.pki.spi.crypto.SignatureWorkflow;
import jalnoren.pki.util.async.AsyncState;
import jalnoren.pki.util.async.AsyncStatus;

class PkiSigningBusTest {

    static final Principal OWNER = new Principal("USER", "alice");
    static final Duration TTL = Duration.ofMinutes(5);

    /**
     * Builds the encoded continuation that a first submission carries: a SignContinuation for
     * OWNER with purpose SIGN, the payload as binary and the key reference for the alias, encoded
     * into an EncodedObject.
     */
    static Optional<EncodedObject> continuation(String alias, byte[] payload) {
        final AccessContext ac = new AccessContext(OWNER, new Purpose("SIGN"), Optional.empty(), Optional.empty());
        return Optional.of(new PkiSigningBus.SignContinuation(ac, "SHA256withECDSA", new EncodedObject(Encoding.BINARY, payload),
                PkiRig.keyRef(alias), Encoding.BINARY, Optional.empty()).encode());
    }

    /**
     * Each pass sweeps the bus at the current instant before reading status, so progress comes
     * from sweeping rather than waiting; with no sleep, the operation must reach a terminal state
     * within 100 sweeps or the helper throws AssertionError.
     */
    static AsyncStatus await(PkiSigningBus bus, PkiId opId) {
        for (int i = 0; i < 100; i++) {
            bus.sweep(Instant.now());
            final Optional<AsyncStatus> st = bus.status(opId);
            if (st.isPresent() && st.get().isTerminal()) {
                return st.get();
            }
        }
        throw new AssertionError("operation did not finish");
    }

    @Test
    void signsThroughTheWorkflowAndReplaysAnExistingId(@TempDir Path dir) throws Exception {
        try (PkiRig rig = new PkiRig(dir, "SHA256withECDSA", "signer")) {
            final byte[] payload = "to be signed".getBytes(StandardCharsets.UTF_8);
            final PkiId opId = rig.bus.canonicalizeOperationId(new PkiId("client-1"), OWNER);
            // The canonical id is "op:v1:sha256:" followed by two 64-digit lowercase hex parts,
            // then "#o=" with the owner's type and name.
            assertTrue(opId.value().matches("op:v1:sha256:[0-9a-f]{64}:[0-9a-f]{64}#o=USER:alice"), opId.value());
            final KeyRef ref = PkiRig.keyRef("signer");
            rig.bus.submitSign(opId, OWNER, ref, "SHA256withECDSA", new EncodedObject(Encoding.BINARY, payload), TTL,
                    continuation("signer", payload));
            // A second submit with the same id (here its base) replays and needs no continuation.
            final PkiId base = new PkiId(opId.value().substring(0, opId.value().indexOf('#')));
            rig.bus.submitSign(base, OWNER, ref, "SHA256withECDSA", new EncodedObject(Encoding.BINARY, payload), TTL,
                    Optional.empty());
            // The same id under a different principal is refused with PkiException instead of
            // being replayed.
            assertThrows(PkiException.class, () -> rig.bus.submitSign(opId, new Principal("USER", "mallory"), ref,
                    "SHA256withECDSA", new EncodedObject(Encoding.BINARY, payload), TTL, Optional.empty()));

            assertEquals(AsyncState.SUCCEEDED, await(rig.bus, opId).state());
            // The signature is handed out only once: the second consumeResult below finds nothing.
            final byte[] sig = rig.bus.consumeResult(opId).orElseThrow().bytes();
            final Signature jdk = Signature.getInstance("SHA256withECDSA");
            jdk.initVerify(rig.keys.get("signer").getPublic());
            jdk.update(payload);
            assertTrue(jdk.verify(sig));
            assertEquals(Optional.empty(), rig.bus.consumeResult(opId));

            // Deleting by the full canonical id also removes the record the store holds under the
            // base id.
            rig.bus.deleteWorkflowState(opId);
            assertEquals(Optional.empty(), rig.store.getWorkflowState(base));

            // The delegated request runs as the owner that submitted the operation.
            final List<Principal> principals = new ArrayList<>();
            // The proxy records the principal of each submitSign request and forwards every call
            // unchanged to the rig's workflow by reflection.
            final SignatureWorkflow recording = (SignatureWorkflow) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {SignatureWorkflow.class}, (p, m, a) -> {
                        if (m.getName().equals("submitSign")) {
                            principals.add(((SignatureWorkflow.SignRequest) a[0]).accessContext().principal());
                        }
                        return m.invoke(rig.workflow, a);
                    });
            // A second bus over the same store with its own log file; the id it is given below is
            // not in canonical form and is still accepted.
            final PkiSigningBus owned = new PkiSigningBus(rig.store, recording, dir.resolve("owned.log"), 64);
            final PkiId ownedId = new PkiId("op:owned");
            owned.submitSign(ownedId, OWNER, ref, "SHA256withECDSA", new EncodedObject(Encoding.BINARY, payload), TTL,
                    continuation("signer", payload));
            assertEquals(AsyncState.SUCCEEDED, await(owned, ownedId).state());
            // Exactly one request reached the workflow, and it carried the owner that submitted
            // it.
            assertEquals(List.of(OWNER), principals);
        }
    }

    @Test
    void rejectsMismatchesAndReportsFailures(@TempDir Path dir) throws Exception {
        try (PkiRig rig = new PkiRig(dir, "SHA256withECDSA", "signer")) {
            final EncodedObject payload = new EncodedObject(Encoding.BINARY, new byte[] {1});
            final PkiId other = new PkiId("op:other");
            final Instant now = Instant.now();
            // A record of another workflow type stored under this id makes a sign submission for
            // the same id fail with PkiException.
            rig.store.putWorkflowState(new WorkflowStateRecord(other, "PKI.OTHER", OWNER,
                    OrchestrationDurabilityPolicy.DURABLE_MIN_STATE, now, now, now.plus(TTL), Encoding.BINARY, Optional.empty()));
            assertThrows(PkiException.class, () -> rig.bus.submitSign(other, OWNER, PkiRig.keyRef("signer"), "SHA256withECDSA",
                    payload, TTL, Optional.empty()));
            // A new id with no stored state must bring a continuation; without one the submit is
            // refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> rig.bus.submitSign(new PkiId("op:new"), OWNER,
                    PkiRig.keyRef("signer"), "SHA256withECDSA", payload, TTL, Optional.empty()));
            // An id with nothing before the owner suffix is rejected even for a status query.
            assertThrows(IllegalArgumentException.class, () -> rig.bus.status(new PkiId("#o=USER:x")));

            final PkiId missing = new PkiId("op:missing-key");
            // An unknown alias is not refused at submit time; the failure appears only once the
            // operation runs, as a FAILED status whose details carry detailCode KEY_NOT_FOUND.
            rig.bus.submitSign(missing, OWNER, PkiRig.keyRef("nobody"), "SHA256withECDSA", payload, TTL,
                    continuation("nobody", new byte[] {1}));
            final AsyncStatus failed = await(rig.bus, missing);
            assertEquals(AsyncState.FAILED, failed.state());
            assertEquals("KEY_NOT_FOUND", failed.details().get("detailCode"));
        }
    }

    @Test
    void displaySuffixIsTruncated(@TempDir Path dir) throws Exception {
        try (PkiRig rig = new PkiRig(dir, "SHA256withECDSA")) {
            // The last constructor argument is a small 6 here; the owner suffix is cut so it ends
            // at "#o=USER", while the part before '#' matches the rig bus's, so the limit touches
            // only the display suffix.
            final PkiSigningBus bus = new PkiSigningBus(rig.store, rig.workflow, dir.resolve("short.log"), 6);
            assertTrue(bus.canonicalizeOperationId(new PkiId("c"), OWNER).value().endsWith("#o=USER"));
            assertEquals(rig.bus.canonicalizeOperationId(new PkiId("c"), OWNER).value().split("#")[0],
                    bus.canonicalizeOperationId(new PkiId("c"), OWNER).value().split("#")[0]);
        }
    }
}
