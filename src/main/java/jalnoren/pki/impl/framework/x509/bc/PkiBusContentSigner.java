/*
 * Adapts the asynchronous PKI signing bus to Bouncy Castle's synchronous ContentSigner contract.
 * Bouncy Castle writes the to-be-signed bytes into the stream returned by getOutputStream and then
 * calls getSignature. getSignature submits one sign operation carrying those bytes and polls the
 * bus until the operation succeeds, fails or the TTL runs out. Each instance collects into one
 * buffer that is never reset.
 */
package jalnoren.pki.impl.framework.x509.bc;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiException;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.AccessContext;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.api.audit.Purpose;
import jalnoren.pki.impl.core.async.PkiSigningBus;
import jalnoren.pki.util.async.AsyncState;
import jalnoren.pki.util.async.AsyncStatus;

/**
 * ContentSigner which delegates signature creation to the PKI signing bus.
 *
 * <p>
 * We buffer the tbs bytes and submit a single signing operation.
 */
public final class PkiBusContentSigner implements ContentSigner {

    private final PkiSigningBus bus;
    private final KeyRef keyRef;
    private final String algorithmId;
    private final Duration ttl;

    /**
     * Collects every byte the builder writes; because it is never reset, each getSignature call
     * signs everything written since construction.
     */
    private final ByteArrayOutputStream baos;

    public PkiBusContentSigner(PkiSigningBus bus, KeyRef keyRef, String algorithmId, Duration ttl) {
        if (bus == null) {
            throw new IllegalArgumentException("bus must not be null");
        }
        if (keyRef == null) {
            throw new IllegalArgumentException("keyRef must not be null");
        }
        if (algorithmId == null || algorithmId.isBlank()) {
            throw new IllegalArgumentException("algorithmId must not be null/blank");
        }
        if (ttl == null || ttl.isZero() || ttl.isNegative()) {
            throw new IllegalArgumentException("ttl must be positive");
        }

        this.bus = bus;
        this.keyRef = keyRef;
        this.algorithmId = algorithmId;
        this.ttl = ttl;
        this.baos = new ByteArrayOutputStream();
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        // Resolves the configured name through Bouncy Castle's default finder, which throws for
        // names it does not know; the builder embeds this identifier in the signed structure.
        return new DefaultSignatureAlgorithmIdentifierFinder().find(algorithmId);
    }

    @Override
    public OutputStream getOutputStream() {
        return baos;
    }

    @Override
    public byte[] getSignature() {
        byte[] tbs = baos.toByteArray();
        EncodedObject payload = new EncodedObject(Encoding.BINARY, tbs);

        Principal owner = new Principal("SYSTEM", "pki");
        // Combines this object's identity hash with the nanosecond clock, e.g.
        // sign:123456:98765432100, so different signers, or one signer at different moments, get
        // distinct ids before the bus canonicalizes them for the SYSTEM owner.
        PkiId clientOpId = new PkiId("sign:" + Integer.toUnsignedString(System.identityHashCode(this)) + ":"
                + Long.toUnsignedString(System.nanoTime()));

        // The status, result and cleanup calls below all use the canonical id returned here, not
        // the client id.
        PkiId opId = bus.canonicalizeOperationId(clientOpId, owner);

        AccessContext ac = new AccessContext(owner, new Purpose("X509_SIGN"), Optional.empty(), Optional.empty());

        PkiSigningBus.SignContinuation cont = new PkiSigningBus.SignContinuation(ac, algorithmId, payload, keyRef,
                Encoding.BINARY, Optional.empty());

        // The submission carries the raw parameters together with an encoded continuation that
        // holds the access context for the X509_SIGN purpose.
        bus.submitSign(opId, owner, keyRef, algorithmId, payload, ttl, Optional.of(cont.encode()));

        // The loop does not sleep: each pass sweeps the bus at the current time and then checks
        // the operation, and a pending or absent status simply loops again until the deadline.
        Instant deadline = Instant.now().plus(ttl);
        while (Instant.now().isBefore(deadline)) {
            bus.sweep(Instant.now());
            Optional<AsyncStatus> st = bus.status(opId);
            if (st.isPresent() && st.get().state() == AsyncState.SUCCEEDED) {
                // The result is consumed and the workflow state deleted before returning; an empty
                // result after success is still treated as an error.
                Optional<EncodedObject> res = bus.consumeResult(opId);
                bus.deleteWorkflowState(opId);
                if (res.isEmpty()) {
                    throw new PkiException("Missing signature result");
                }
                return res.get().bytes();
            }
            if (st.isPresent() && st.get().state() == AsyncState.FAILED) {
                bus.deleteWorkflowState(opId);
                throw new PkiException("Signing failed");
            }
        }

        // Reached only when the deadline passes while the operation has neither succeeded nor
        // failed.
        throw new PkiException("Signing did not complete before TTL");
    }
}
