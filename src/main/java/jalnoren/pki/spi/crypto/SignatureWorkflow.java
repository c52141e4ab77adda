package jalnoren.pki.spi.crypto;

import java.io.Closeable;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.AccessContext;

/**
 * Asynchronous workflow for producing and verifying signatures.
 *
 * <p>
 * This interface represents a <em>request/response style</em> signature service
 * that may execute asynchronously and may drive complex processing such as:
 *
 * <ul>
 *   <li>multi-step signing protocols (request/response exchanges),</li>
 *   <li>multiple-signatures (e.g., CAdES co-sign / counter-sign),</li>
 *   <li>multi-party workflows (e.g., policy approval, 4-eyes, quorum),</li>
 *   <li>long-running or queued processing.</li>
 * </ul>
 *
 * <p>
 * Operations are submitted via {@link #submitSign} and {@link #submitVerify} which
 * return a {@link PkiId} handle for tracking. Clients can then query status
 * via {@link #status} or register a callback via {@link #register} to receive change
 * notifications.
 *
 * <p>
 * This type is an SPI facet: implementations are discovered via {@link java.util.ServiceLoader}
 * (see {@link SignatureWorkflowProvider}).
 *
 * @see SignatureWorkflowProvider
 */
public interface SignatureWorkflow extends Closeable {

    /**
     * Stable identifier/short description of this provider instance.
     *
     * @return provider id (e.g., {@code "hsm-pool"}, {@code "queued-memory"})
     */
    String id();

    /**
     * Submit a signature request.
     *
     * @param request non-null request describing algorithm, key, and payload
     * @return stable operation id for tracking
     */
    PkiId submitSign(SignRequest request);

    /**
     * Submit a verification request.
     *
     * @param request non-null request describing algorithm, key material, payload, and signature
     * @return stable operation id for tracking
     */
    PkiId submitVerify(VerifyRequest request);

    /**
     * Retrieve the current status of an operation.
     *
     * @param opId operation id
     * @return current status
     */
    OperationStatus status(PkiId opId);

    /**
     * Best-effort cancellation.
     *
     * @param opId   operation id
     * @param reason optional audit reason (may be {@code null})
     * @return {@code true} if cancellation was accepted/initiated; {@code false} otherwise
     */
    boolean cancel(PkiId opId, String reason);

    /**
     * Register a callback for status changes.
     *
     * <p>
     * Implementations MAY deliver notifications asynchronously on an executor.
     * Callers MUST NOT perform long-running work inside the callback.
     *
     * @param sink callback to invoke per change
     * @return registration handle (must be closed to unregister)
     */
    Registration register(NotificationSink sink);

    /**
     * Capabilities: supported algorithm IDs.
     *
     * @return set of algorithm identifiers
     */
    Set<String> supportedAlgorithms();

    /**
     * Close and release resources.
     */
    @Override
    void close();

    // -------------------------------------------------------------------------
    // Request / response model
    // -------------------------------------------------------------------------

    /**
     * Signature request.
     *
     * @param accessContext           caller context (must not be {@code null})
     * @param keyRef                  signing key reference (must not be {@code null})
     * @param algorithmId             algorithm identifier (must not be {@code null}/blank)
     * @param payload                 message/payload to be signed (must not be {@code null})
     * @param preferredSignatureEncoding preferred signature encoding (may be empty)
     * @param deadline                optional deadline (may be empty)
     */
    record SignRequest(
        AccessContext accessContext,
        KeyRef keyRef,
        String algorithmId,
        EncodedObject payload,
        Optional<Encoding> preferredSignatureEncoding,
        Optional<Instant> deadline
    ) {
        /**
         * Validate required fields.
         */
        public SignRequest {
            // Optional components must be Optional.empty(), never null; each requireNonNull below
            // enforces that.
            Objects.requireNonNull(accessContext, "accessContext");
            Objects.requireNonNull(keyRef, "keyRef");
            Objects.requireNonNull(algorithmId, "algorithmId");
            Objects.requireNonNull(payload, "payload");
            Objects.requireNonNull(preferredSignatureEncoding, "preferredSignatureEncoding");
            Objects.requireNonNull(deadline, "deadline");
            // Runs after the null check, so a null id fails with the NullPointerException above
            // rather than here.
            if (algorithmId.isBlank()) {
                throw new IllegalArgumentException("algorithmId must not be blank");
            }
        }
    }

    /**
     * Signature verification request.
     *
     * @param accessContext        caller context (must not be {@code null})
     * @param algorithmId          algorithm identifier (must not be {@code null}/blank)
     * @param payload              payload bytes (must not be {@code null})
     * @param signature            signature bytes (must not be {@code null})
     * @param publicKeyRef         public key reference (may be empty)
     * @param publicKeyEncoded     encoded public key bytes (SPKI recommended, may be empty)
     * @param deadline             optional deadline (may be empty)
     */
    record VerifyRequest(
        AccessContext accessContext,
        String algorithmId,
        EncodedObject payload,
        /** Signature container encoding is carried in EncodedObject. */
        EncodedObject signature,
        Optional<KeyRef> publicKeyRef,
        /** Encoded public key bytes (SPKI recommended) when keyRef is missing/unknown. */
        Optional<EncodedObject> publicKeyEncoded,
        Optional<Instant> deadline
    ) {
        /**
         * Validate required fields and key-material presence.
         */
        public VerifyRequest {
            // Every component is required non-null, the Optionals included; an absent key source
            // is Optional.empty().
            Objects.requireNonNull(accessContext, "accessContext");
            Objects.requireNonNull(algorithmId, "algorithmId");
            Objects.requireNonNull(payload, "payload");
            Objects.requireNonNull(signature, "signature");
            Objects.requireNonNull(publicKeyRef, "publicKeyRef");
            Objects.requireNonNull(publicKeyEncoded, "publicKeyEncoded");
            Objects.requireNonNull(deadline, "deadline");
            // Whitespace-only ids such as "  " are rejected as well as "".
            if (algorithmId.isBlank()) {
                throw new IllegalArgumentException("algorithmId must not be blank");
            }
            // At least one key source is needed; both may be present, and nothing here decides
            // which one wins.
            if (publicKeyRef.isEmpty() && publicKeyEncoded.isEmpty()) {
                throw new IllegalArgumentException("Either publicKeyRef or publicKeyEncoded must be provided");
            }
        }
    }

    /**
     * Coarse-grained operation state.
     */
    enum State {
        /** Accepted but not yet started. */
        PENDING,
        /** Work is in progress. */
        RUNNING,
        /** Waiting on external participant (e.g., approvals, remote step). */
        WAITING_APPROVAL,
        /** Completed successfully (terminal). */
        SUCCEEDED,
        /** Completed with failure (terminal). */
        FAILED,
        /** Cancelled (terminal). */
        CANCELLED,
        /** Deadline has passed (terminal). */
        EXPIRED
    }

    /**
     * Status snapshot.
     *
     * @param state     current state (must not be {@code null})
     * @param updatedAt last update timestamp (must not be {@code null})
     * @param detailCode optional implementation-defined detail code
     * @param result    optional result container (e.g., produced signature or verification result)
     */
    record OperationStatus(
        State state,
        Instant updatedAt,
        Optional<String> detailCode,
        Optional<OperationResult> result
    ) {
        /**
         * Validate required fields.
         */
        public OperationStatus {
            // detailCode and result must be Optional.empty() when absent, not null.
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(updatedAt, "updatedAt");
            Objects.requireNonNull(detailCode, "detailCode");
            Objects.requireNonNull(result, "result");
        }

        /**
         * @return {@code true} if this state is terminal
         */
        public boolean isTerminal() {
            // PENDING, RUNNING and WAITING_APPROVAL count as non-terminal. A new State constant is
            // non-terminal unless it is added here.
            return state == State.SUCCEEDED
                || state == State.FAILED
                || state == State.CANCELLED
                || state == State.EXPIRED;
        }
    }

    /**
     * Operation outcome payload.
     *
     * @param signature optional produced signature (present for SIGN operations)
     * @param verified  optional verification result (present for VERIFY operations)
     */
    record OperationResult(
        Optional<EncodedObject> signature,
        Optional<Boolean> verified
    ) {
        /**
         * Validate required fields.
         */
        public OperationResult {
            // Both may be empty, and nothing here requires exactly one to be present or matches it
            // to the operation kind.
            Objects.requireNonNull(signature, "signature");
            Objects.requireNonNull(verified, "verified");
        }
    }

    /**
     * Status notification callback.
     */
    @FunctionalInterface
    interface NotificationSink {
        /**
         * Invoked when an operation status changes.
         *
         * @param opId   operation id
         * @param status new status snapshot
         */
        void onStatusChanged(PkiId opId, OperationStatus status);
    }

    /**
     * Callback registration handle.
     *
     * <p>
     * Closing the registration unregisters the callback. Implementations SHOULD avoid requiring
     * the caller to shutdown any internal executors.
     */
    interface Registration extends AutoCloseable {
        /**
         * Narrowed to throw no checked exception, so callers need not catch Exception when
         * unregistering.
         */
        @Override
        void close();
    }
}
