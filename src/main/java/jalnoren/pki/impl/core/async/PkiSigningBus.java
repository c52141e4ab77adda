package jalnoren.pki.impl.core.async;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import jalnoren.pki.spi.store.PkiStore;
import jalnoren.pki.util.async.AsyncBus;
import jalnoren.pki.util.async.AsyncEndpoint;
import jalnoren.pki.util.async.AsyncState;
import jalnoren.pki.util.async.AsyncStatus;
import jalnoren.pki.util.async.impl.AppendOnlyLineStore;
import jalnoren.pki.util.async.impl.DurableAsyncBus;

/**
 * PKI facade for durable asynchronous signing.
 *
 * <p>This component wires generic code in:
 * {@code jalnoren.pki.util.async} (e.g. {@code AsyncBus}, {@code DurableAsyncBus}, {@code AppendOnlyLineStore})
 * together with PKI-specific components:</p>
 * <ul>
 *   <li>Durable orchestration persistence via the workflow state records of {@link PkiStore}</li>
 *   <li>Codecs as defined in {@link PkiAsyncCodecs}</li>
 * </ul>
 *
 * <h2>Operation identity semantics</h2>
 * <p>Callers provide a logical {@code clientOpId}. The component produces and uses a canonical base operationId
 * containing the token owner fingerprint plus the {@code clientOpId} fingerprint:</p>
 * <pre>
 *   op:v1:sha256:&lt;ownerFpHex&gt;:&lt;clientOpIdFpHex&gt;
 * </pre>
 *
 * <p>The returned/displayed operationId may append a human-readable, truncated owner marker:</p>
 * <pre>
 *   &lt;base&gt;#o=&lt;ownerType&gt;:&lt;ownerName&gt;
 * </pre>
 *
 * <ul>
 *   <li>{@code #o=...} is purely for display</li>
 *   <li>any suffix is stripped before store lookups and bus calls</li>
 * </ul>
 *
 * <h2>Behavior</h2>
 * <ul>
 *   <li>If a workflow record already exists, it is checked for type and owner and re-submitted to the bus</li>
 *   <li>If not, the {@code PKI.SIGN} continuation is persisted into the orchestration store and submitted</li>
 *   <li>Execution advances the workflow by submitting to the delegating {@link SignatureWorkflow}; it does not wait for the signature</li>
 * </ul>
 */
public final class PkiSigningBus implements AutoCloseable {
  /** Logger. */
  private static final Logger LOG = Logger.getLogger(PkiSigningBus.class.getName());

  /** Workflow type for PKI signing. */
  public static final String TYPE_SIGN = "PKI.SIGN";

  /** Single endpoint key used internally. */
  private static final String ENDPOINT_SIGNER = "signer";

  /**
   * System property name for display suffix truncation length.
   *
   * <p>Default is {@value #DEFAULT_DISPLAY_SUFFIX_MAX_LEN}.</p>
   */
  public static final String PROP_DISPLAY_SUFFIX_MAX_LEN = "jalnoren.pki.opid.displaySuffixMaxLen";

  /**
   * Default truncation length for the human-readable owner suffix in displayed operationIds.
   */
  public static final int DEFAULT_DISPLAY_SUFFIX_MAX_LEN = 64;

  /** Orchestration state store. */
  private final PkiStore store;

  /** Durable asynchronous bus instance. */
  private final AsyncBus<PkiId, Principal, String, EncodedObject> bus;

  /** Durability policy stored with workflow records created by this instance. */
  private final OrchestrationDurabilityPolicy durabilityPolicy;

  /** Displayed operation-id truncation configuration. */
  private final int displaySuffixMaxLen;

  /**
   * Creates a PKI signing bus with a durable append-only line store and the default display truncation.
   *
   * @param store              PKI persistence store holding workflow state records.
   * @param signer             Delegating signature workflow implementation.
   * @param durableLineStorePath       Store path for the minimal durable line store.
   */
  public PkiSigningBus(
      PkiStore store,
      SignatureWorkflow signer,
      Path durableLineStorePath
  ) {
    // Optional.empty() skips the explicit step, so the system property or the default of 64
    // applies. The property is read once here, not on each call.
    this(store, signer, durableLineStorePath, resolveDisplaySuffixMaxLen(Optional.empty()));
  }

  /**
   * Creates a PKI signing bus with a durable append-only line store and store-backed orchestration persistence.
   *
   * @param store                PKI persistence store holding workflow state records.
   * @param signer               Delegating signature workflow implementation.
   * @param durableLineStorePath         Store path for the minimal durable line store.
   * @param displaySuffixMaxLen  Maximum length for the visible {@code #o=...} suffix.
   */
  public PkiSigningBus(
      PkiStore store,
      SignatureWorkflow signer,
      Path durableLineStorePath,
      int displaySuffixMaxLen
  ) {
    this(store, signer, durableLineStorePath, displaySuffixMaxLen, OrchestrationDurabilityPolicy.DURABLE_MIN_STATE);
  }

  /**
   * Creates a PKI signing bus with a durable append-only line store and explicit durability policy.
   *
   * @param store                PKI persistence store holding workflow state records.
   * @param signer               Delegating signature workflow implementation.
   * @param durableLineStorePath         Store path for the minimal durable line store.
   * @param displaySuffixMaxLen  Maximum length for the visible {@code #o=...} suffix.
   * @param durabilityPolicy     Durability policy used for newly created workflow records.
   */
  public PkiSigningBus(
      PkiStore store,
      SignatureWorkflow signer,
      Path durableLineStorePath,
      int displaySuffixMaxLen,
      OrchestrationDurabilityPolicy durabilityPolicy
  ) {
    Objects.requireNonNull(store, "store");
    Objects.requireNonNull(signer, "signer");
    Objects.requireNonNull(durableLineStorePath, "durableLineStorePath");
    Objects.requireNonNull(durabilityPolicy, "durabilityPolicy");
    this.store = store;
    // An explicit value must be positive and takes precedence; the system property is not
    // consulted on this path.
    this.displaySuffixMaxLen = resolveDisplaySuffixMaxLen(Optional.of(displaySuffixMaxLen));
    this.durabilityPolicy = durabilityPolicy;

    final AppendOnlyLineStore ls = new AppendOnlyLineStore(durableLineStorePath);

    // The four codecs match the bus type arguments in order: operation id, owner, endpoint key and
    // result.
    this.bus = new DurableAsyncBus<>(
        new PkiAsyncCodecs.PkiIdCodec(),
        new PkiAsyncCodecs.PrincipalCodec(),
        new PkiAsyncCodecs.StringIdCodec(),
        new PkiAsyncCodecs.EncodedObjectResultCodec(true),
        ls
    );

    // The endpoint reads the same store that submitSign writes, so the workflow record is the
    // state shared between submission and execution.
    final SignatureWorkflowEndpoint endpoint = new SignatureWorkflowEndpoint(store, signer);
    this.bus.registerEndpoint(ENDPOINT_SIGNER, endpoint);
  }

  /**
   * Builds the display operationId returned to callers from the clientOpId and owner principal.
   *
   * <p>Canonical base remains:</p>
   * <pre>
   *   op:v1:sha256:&lt;ownerFpHex&gt;:&lt;clientOpIdFpHex&gt;
   * </pre>
   *
   * <p>Display form appends a truncated, human-readable owner marker:</p>
   * <pre>
   *   &lt;base&gt;#o=&lt;ownerType&gt;:&lt;ownerName&gt;
   * </pre>
   *
   * @param clientOpId Client-provided logical operation id.
   * @param owner      Token owner.
   * @return Display operationId with truncated suffix.
   */
  public PkiId canonicalizeOperationId(PkiId clientOpId, Principal owner) {
    Objects.requireNonNull(clientOpId, "clientOpId");
    Objects.requireNonNull(owner, "owner");

    // The base is derived first and the display id only appends to it, so normalizeBaseOperationId
    // recovers the exact base by cutting at '#'.
    final PkiId canonicalBase = OperationIdCodec.toCanonicalBase(clientOpId, owner);
    return OperationIdCodec.toDisplay(canonicalBase, owner, displaySuffixMaxLen);
  }

  /**
   * Creates or replays a signing operation based on an externally supplied operationId.
   *
   * <p>Notes:
   * <ul>
   *   <li>This method does not advance the state-machine.</li>
   *   <li>It ensures the durable bus record exists and the workflow state row exists.</li>
   * </ul>
   * </p>
   *
   * @param opId           Stable operation identifier.
   * @param owner          Token owner.
   * @param keyRef         Key reference.
   * @param algorithmId    PKI algorithm identifier.
   * @param payload        Payload bytes to sign.
   * @param ttl            Time-to-live duration.
   * @param workflowPayload Continuation payload persisted in workflow state (opaque).
   */
  public void submitSign(
      PkiId opId,
      Principal owner,
      KeyRef keyRef,
      String algorithmId,
      EncodedObject payload,
      Duration ttl,
      Optional<EncodedObject> workflowPayload
  ) {
    Objects.requireNonNull(opId, "opId");
    Objects.requireNonNull(owner, "owner");
    Objects.requireNonNull(keyRef, "keyRef");
    Objects.requireNonNull(algorithmId, "algorithmId");
    Objects.requireNonNull(payload, "payload");
    Objects.requireNonNull(ttl, "ttl");
    Objects.requireNonNull(workflowPayload, "workflowPayload");

    if (algorithmId.isBlank()) {
      throw new IllegalArgumentException("algorithmId must not be blank");
    }
    // Zero is rejected along with negatives. For new records the value becomes expiresAt = now +
    // ttl.
    if (ttl.isZero() || ttl.isNegative()) {
      throw new IllegalArgumentException("ttl must be positive");
    }

    // Callers may provide either base or display (#...) operationIds.
    // Orchestration lookup and the bus always use the canonical base id.
    final PkiId baseOpId = normalizeBaseOperationId(opId);

    // An existing record makes this a replay. The keyRef, algorithmId, payload and workflowPayload
    // of this call are not used, and the stored continuation stays as it is.
    final Optional<WorkflowStateRecord> existing = store.getWorkflowState(baseOpId);
    if (existing.isPresent()) {
      final WorkflowStateRecord ws = existing.get();
      // Both checks must pass before any bus call, so an id cannot be re-driven under another
      // workflow type or by another owner.
      if (!TYPE_SIGN.equals(ws.type())) {
        throw new PkiException("OperationId already exists for different type");
      }
      if (!owner.equals(ws.owner())) {
        throw new PkiException("OperationId already exists for different owner");
      }

      try {
        final Instant now = Instant.now();
        // The replay uses a fresh timestamp and this call's ttl; the stored expiresAt is not
        // changed.
        bus.submit(baseOpId, TYPE_SIGN, owner, ENDPOINT_SIGNER, now, ttl);
      } catch (RuntimeException ex) {
        // The bus replaces an operation it already holds, so a failing re-submit is a real failure
        // and reaches the caller, as on a first submit.
        if (LOG.isLoggable(Level.FINE)) {
          LOG.log(Level.FINE, "Re-submit failed", ex);
        }
        throw ex;
      }
      return;
    }

    // Only new operations need the continuation. It must be a BINARY payload from
    // SignContinuation.encode(), because the endpoint reads it with SignContinuation.decode().
    if (workflowPayload.isEmpty()) {
      throw new IllegalArgumentException("workflowPayload must be present for new sign operation");
    }

    final Instant now = Instant.now();
    final Encoding payloadEncoding = workflowPayload.get().encoding();

    // createdAt and updatedAt start equal. With a ttl of 10 minutes, expiresAt lies 10 minutes
    // after both.
    final WorkflowStateRecord ws = new WorkflowStateRecord(
        baseOpId,
        TYPE_SIGN,
        owner,
        durabilityPolicy,
        now,
        now,
        now.plus(ttl),
        payloadEncoding,
        workflowPayload
    );

    // The record is stored before the bus submit because the endpoint returns without work when no
    // record exists. If the submit then throws, the record remains and a later call with the same
    // id takes the replay path.
    store.putWorkflowState(ws);
    bus.submit(baseOpId, TYPE_SIGN, owner, ENDPOINT_SIGNER, now, ttl);
  }

  /**
   * Returns the current status for the operation.
   *
   * @param opId Operation identifier.
   * @return Status if available.
   */
  public Optional<AsyncStatus> status(PkiId opId) {
    // Both base and display ids are accepted here; the bus is keyed by the base id.
    return bus.status(normalizeBaseOperationId(opId));
  }

  /**
   * Attempts to consume the persisted result if available.
   *
   * @param opId Operation identifier.
   * @return Result if available.
   */
  public Optional<EncodedObject> consumeResult(PkiId opId) {
    // A display id is reduced to its base first, as in status().
    return bus.consumeResult(normalizeBaseOperationId(opId));
  }

  /**
   * Sweep expired operations from the durable bus state-machine.
   *
   * <p>It does not clean the orchestration record in the PKI store; callers
   * may do so via {@link #deleteWorkflowState(PkiId)} if desired.</p>
   *
   * @param now Current time.
   */
  public void sweep(Instant now) {
    bus.sweep(now);
  }

  /**
   * Deletes the durable orchestration record (workflow state row) for an operation id.
   *
   * <p>Does not touch the AsyncBus append-only store file.</p>
   *
   * @param opId Operation id.
   */
  public void deleteWorkflowState(PkiId opId) {
    // A display id is reduced to its base, so it deletes the same row that submitSign created.
    store.deleteWorkflowState(normalizeBaseOperationId(opId));
  }

  /**
   * Normalizes a provided operationId into the canonical base id used for persistence and async bookkeeping.
   *
   * <p>Callers might provide display ids (containing {@code #...}).
   * The orchestration store and durable async bus are keyed by canonical base ids.</p>
   *
   * @param opId Operation id as passed by the caller.
   * @return Canonical base id without optional display suffix.
   */
  private static PkiId normalizeBaseOperationId(PkiId opId) {
    Objects.requireNonNull(opId, "opId");
    final String raw = opId.value();
    // The id is cut at the first '#'. An id without '#' is returned unchanged and is not checked
    // against the base format.
    final int idx = raw.indexOf('#');
    if (idx < 0) {
      return opId;
    }
    final String base = raw.substring(0, idx);
    // A value such as "#o=USER:x" has no base and is rejected.
    if (base.isBlank()) {
      throw new IllegalArgumentException("Invalid operationId: empty base");
    }
    return new PkiId(base);
  }

  /**
   * Resolves the display truncation length.
   *
   * <p>Resolution order:</p>
   * <ol>
   *   <li>Explicit argument if present.</li>
   *   <li>System property {@value #PROP_DISPLAY_SUFFIX_MAX_LEN} if present and valid.</li>
   *   <li>{@link #DEFAULT_DISPLAY_SUFFIX_MAX_LEN}.</li>
   * </ol>
   *
   * @param explicit Explicit length if provided.
   * @return Positive display truncation length.
   */
  private static int resolveDisplaySuffixMaxLen(Optional<Integer> explicit) {
    // A null Optional is treated like an empty one.
    if (explicit != null && explicit.isPresent()) {
      final int v = explicit.get();
      if (v <= 0) {
        throw new IllegalArgumentException("displaySuffixMaxLen must be positive");
      }
      return v;
    }

    final String prop = System.getProperty(PROP_DISPLAY_SUFFIX_MAX_LEN);
    if (prop == null || prop.isBlank()) {
      return DEFAULT_DISPLAY_SUFFIX_MAX_LEN;
    }

    try {
      // Surrounding spaces are tolerated: " 32 " gives 32.
      final int parsed = Integer.parseInt(prop.trim());
      // Zero, negative or non-numeric values throw instead of falling back to the default. Only an
      // unset or blank property yields 64.
      if (parsed <= 0) {
        throw new IllegalArgumentException(
            "System property " + PROP_DISPLAY_SUFFIX_MAX_LEN + " must be a positive integer"
        );
      }
      return parsed;
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException(
          "System property " + PROP_DISPLAY_SUFFIX_MAX_LEN + " must be a positive integer",
          ex
      );
    }
  }

  /** {@inheritDoc} */
  @Override
  public void close() {
    // Nothing to release.
  }

  /**
   * The only endpoint exposed by this component.
   *
   * <p>This endpoint advances the sign workflow by issuing a delegated
   * {@link SignatureWorkflow#submitSign(SignatureWorkflow.SignRequest)},
   * and then reports and extracts the signature when ready.</p>
   */
  private static final class SignatureWorkflowEndpoint implements AsyncEndpoint<PkiId, EncodedObject> {

    /** PKI store. */
    private final PkiStore store;

    /** Delegating signer. */
    private final SignatureWorkflow signer;

    /** Delegating state code for submitted. */
    private static final String DC_SUBMITTED = "SUBMITTED";

    /** Delegating state code for running. */
    private static final String DC_RUNNING = "RUNNING";

    /** Delegating state code for signed. */
    private static final String DC_SIGNED = "SIGNED";

    /** Delegating state code for failed. */
    private static final String DC_FAILED = "FAILED";

    /**
     * Creates the endpoint.
     *
     * @param store PKI store.
     * @param signer Delegating signer.
     */
    private SignatureWorkflowEndpoint(PkiStore store, SignatureWorkflow signer) {
      this.store = store;
      this.signer = signer;
    }

    /**
     * Submits the delegated signing operation for the given operation id.
     *
     * <p>Completion is observed via {@link #status(PkiId)}.</p>
     *
     * @param opId Operation identifier.
     */
    public void execute(PkiId opId) {
      Objects.requireNonNull(opId, "opId");

      // With no record, for example after deleteWorkflowState, there is nothing to do and the call
      // returns without error.
      final Optional<WorkflowStateRecord> wsOpt = store.getWorkflowState(opId);
      if (wsOpt.isEmpty()) {
        return;
      }

      final WorkflowStateRecord ws = wsOpt.get();
      final Optional<EncodedObject> payloadOpt = ws.payload();
      // This path throws, whereas status() reports a missing payload as FAILED.
      if (payloadOpt.isEmpty()) {
        throw new PkiException("Missing workflow payload for sign operation");
      }

      final SignContinuation cont = SignContinuation.decode(payloadOpt.get());
      // The delegated request runs as the workflow's owner, the caller that submitted it. The
      // delegated deadline is the workflow's expiresAt, and the preferred signature encoding comes
      // from the continuation.
      final SignatureWorkflow.SignRequest req = new SignatureWorkflow.SignRequest(
          new AccessContext(ws.owner(), cont.accessContext.purpose(), cont.accessContext.objectId(),
              cont.accessContext.formatId()),
          cont.keyRef,
          cont.algorithmId,
          cont.payload,
          Optional.of(cont.preferredSignatureEncoding),
          Optional.of(ws.expiresAt())
      );

      // Submit and remember the delegating operation id in the continuation.
      final PkiId signerOpId = signer.submitSign(req);
      // Every call to execute submits again. status() calls execute only while no signerOpId is
      // stored.
      final SignContinuation withSigner = cont.withSignerOpId(signerOpId);
      // All fields except updatedAt and the payload are copied. For records created by submitSign,
      // payloadEncoding keeps the BINARY value that decode required above.
      final WorkflowStateRecord updated = new WorkflowStateRecord(
          ws.opId(),
          ws.type(),
          ws.owner(),
          ws.durabilityPolicy(),
          ws.createdAt(),
          Instant.now(),
          ws.expiresAt(),
          ws.payloadEncoding(),
          Optional.of(withSigner.encode())
      );
      // Persisting the signer id lets status() find the delegated operation after a restart. If
      // this write fails after the submit, the next status() call submits again.
      store.putWorkflowState(updated);
    }

    /**
     * Returns endpoint state for an operation id.
     *
     * @param opId Operation id.
     * @return Async status.
     */
    @Override
    public Optional<AsyncStatus> status(PkiId opId) {
      Objects.requireNonNull(opId, "opId");

      final Optional<WorkflowStateRecord> wsOpt = store.getWorkflowState(opId);
      if (wsOpt.isEmpty()) {
        return Optional.empty();
      }

      final WorkflowStateRecord ws = wsOpt.get();
      final Optional<EncodedObject> payloadOpt = ws.payload();
      // A missing payload is reported as FAILED instead of being thrown, so status polling on a
      // bad record does not fail.
      if (payloadOpt.isEmpty()) {
        return Optional.of(new AsyncStatus(
            AsyncState.FAILED,
            Instant.now(),
            Optional.of(DC_FAILED),
            Map.of("reason", "missing-payload")
        ));
      }

      final SignContinuation cont = SignContinuation.decode(payloadOpt.get());
      // Status polling drives the workflow: this call performs the delegated submit as a side
      // effect and reports SUBMITTED without querying the signer.
      if (cont.signerOpId.isEmpty()) {
        // Not yet submitted to the delegating signer: submit now.
        execute(opId);
        return Optional.of(new AsyncStatus(
            AsyncState.RUNNING,
            Instant.now(),
            Optional.of(DC_SUBMITTED),
            Map.of()
        ));
      }

      final SignatureWorkflow.OperationStatus st = signer.status(cont.signerOpId.get());
      // A null status from the signer is treated as still running, not as a failure.
      if (st == null) {
        return Optional.of(new AsyncStatus(
            AsyncState.RUNNING,
            Instant.now(),
            Optional.of(DC_RUNNING),
            Map.of("reason", "no-status")
        ));
      }

      // Non-terminal states report the signer's own timestamp, not the current time.
      if (!st.isTerminal()) {
        return Optional.of(new AsyncStatus(
            AsyncState.RUNNING,
            st.updatedAt(),
            Optional.of(DC_RUNNING),
            Map.of()
        ));
      }

      // SUCCEEDED alone is not enough; without a signature the operation falls through to FAILED.
      if (st.state() == SignatureWorkflow.State.SUCCEEDED
          && st.result().isPresent()
          && st.result().get().signature().isPresent()) {
        return Optional.of(new AsyncStatus(
            AsyncState.SUCCEEDED,
            st.updatedAt(),
            Optional.of(DC_SIGNED),
            Map.of()
        ));
      }

      // Map.of rejects null values, so a missing detail code is stored as an empty string.
      return Optional.of(new AsyncStatus(
          AsyncState.FAILED,
          st.updatedAt(),
          Optional.of(DC_FAILED),
          Map.of("detailCode", st.detailCode().orElse(""))
      ));
    }

    /**
     * Returns the result for an operation id if succeeded.
     *
     * @param opId Operation id.
     * @return Encoded result signature container.
     */
    @Override
    public Optional<EncodedObject> result(PkiId opId) {
      Objects.requireNonNull(opId, "opId");

      final Optional<WorkflowStateRecord> wsOpt = store.getWorkflowState(opId);
      if (wsOpt.isEmpty()) {
        return Optional.empty();
      }

      final Optional<EncodedObject> payloadOpt = wsOpt.get().payload();
      if (payloadOpt.isEmpty()) {
        return Optional.empty();
      }

      final SignContinuation cont = SignContinuation.decode(payloadOpt.get());
      // Unlike status(), this method never triggers a submit.
      if (cont.signerOpId.isEmpty()) {
        return Optional.empty();
      }

      final SignatureWorkflow.OperationStatus st = signer.status(cont.signerOpId.get());
      // These are the same success conditions as status(), except that SUCCEEDED without a
      // signature yields empty here instead of FAILED.
      if (st == null
          || st.state() != SignatureWorkflow.State.SUCCEEDED
          || st.result().isEmpty()) {
        return Optional.empty();
      }
      return st.result().get().signature();
    }
  }

  /**
   * Minimal continuation payload for {@link #TYPE_SIGN} workflows.
   *
   * <p>This record is intended to be stored inside {@link jalnoren.pki.api.orch.WorkflowStateRecord#payload()}.
   * It contains the inputs required to advance delegated signing after a restart.</p>
   */
  public static final class SignContinuation {

    /** Binary layout version. */
    private static final byte VERSION = 1;

    /** Access context (IAM). */
    private final AccessContext accessContext;

    /** Algorithm identifier. */
    private final String algorithmId;

    /** Payload bytes to sign. */
    private final EncodedObject payload;

    /** Key reference. */
    private final KeyRef keyRef;

    /** Preferred signature encoding. */
    private final Encoding preferredSignatureEncoding;

    /** Delegating sign operation id (set after submit). */
    private final Optional<PkiId> signerOpId;

    /**
     * Creates a continuation.
     *
     * @param accessContext             IAM access context.
     * @param algorithmId               Algorithm identifier.
     * @param payload                   Payload.
     * @param keyRef                    Key reference.
     * @param preferredSignatureEncoding Preferred signature encoding.
     * @param signerOpId                Optional delegating operation id.
     */
    public SignContinuation(
        AccessContext accessContext,
        String algorithmId,
        EncodedObject payload,
        KeyRef keyRef,
        Encoding preferredSignatureEncoding,
        Optional<PkiId> signerOpId
    ) {
      this.accessContext = Objects.requireNonNull(accessContext, "accessContext");
      this.algorithmId = Objects.requireNonNull(algorithmId, "algorithmId");
      this.payload = Objects.requireNonNull(payload, "payload");
      this.keyRef = Objects.requireNonNull(keyRef, "keyRef");
      this.preferredSignatureEncoding = Objects.requireNonNull(preferredSignatureEncoding, "preferredSignatureEncoding");
      // An absent signer id is Optional.empty(), never null.
      this.signerOpId = Objects.requireNonNull(signerOpId, "signerOpId");

      if (algorithmId.isBlank()) {
        throw new IllegalArgumentException("algorithmId must not be blank");
      }
    }

    /**
     * Returns a copy with a signer operation id set.
     *
     * @param opId Delegating operation id.
     * @return Updated continuation.
     */
    public SignContinuation withSignerOpId(PkiId opId) {
      return new SignContinuation(
          accessContext,
          algorithmId,
          payload,
          keyRef,
          preferredSignatureEncoding,
          Optional.of(opId)
      );
    }

    /**
     * Returns the optional delegating operation id.
     *
     * @return Optional id.
     */
    public Optional<PkiId> signerOpId() {
      return signerOpId;
    }

    /**
     * Encodes this continuation into a compact binary form.
     *
     * <p>Layout (v1):</p>
     * <ul>
     *   <li>byte version</li>
     *   <li>u16 algLen + UTF8 bytes</li>
     *   <li>byte payloadEncoding ordinal</li>
     *   <li>u32 payloadLen + payload bytes</li>
     *   <li>u16 keyLen + UTF8 bytes</li>
     *   <li>byte preferredSignatureEncoding ordinal</li>
     *   <li>byte hasSignerOp (0/1)</li>
     *   <li>u16 signerOpLen + UTF8 bytes (0 if missing)</li>
     * </ul>
     *
     * <p>The access context is not encoded here.</p>
     *
     * @return Encoded object.
     */
    public EncodedObject encode() {
      // Sizes follow the v1 layout. An algorithmId of 7 bytes, 32 payload bytes, a keyRef of 10
      // bytes and no signer id give 1+2+7+1+4+32+2+10+1+1+2 = 63 bytes.
      final byte[] algBytes = algorithmId.getBytes(StandardCharsets.UTF_8);
      final byte[] keyBytes = keyRef.value().getBytes(StandardCharsets.UTF_8);
      final byte[] opBytes = signerOpId
          .map(x -> x.value().getBytes(StandardCharsets.UTF_8))
          .orElse(new byte[0]);

      final ByteBuffer bb = ByteBuffer.allocate(
          1
              + 2 + algBytes.length
              + 1
              + 4 + payload.bytes().length
              + 2 + keyBytes.length
              + 1
              + 1
              + 2 + opBytes.length
      );
      bb.put(VERSION);
      // String lengths are written as u16. decode reads them back unsigned, covering values 0 to
      // 65535.
      bb.putShort((short) algBytes.length);
      bb.put(algBytes);

      // Enum ordinals are stored, so reordering or inserting Encoding constants changes the
      // meaning of persisted continuations.
      bb.put((byte) payload.encoding().ordinal());
      bb.putInt(payload.bytes().length);
      bb.put(payload.bytes());

      bb.putShort((short) keyBytes.length);
      bb.put(keyBytes);

      bb.put((byte) preferredSignatureEncoding.ordinal());

      // Flag and length are written even when no signer id exists (flag 0, length 0), so every
      // encoding ends with at least these three bytes.
      bb.put((byte) (signerOpId.isPresent() ? 1 : 0));
      bb.putShort((short) opBytes.length);
      bb.put(opBytes);

      // The outer encoding is always BINARY, which decode checks first.
      return new EncodedObject(Encoding.BINARY, bb.array());
    }

    /**
     * Decodes a continuation from an {@link EncodedObject} produced by {@link #encode()}.
     *
     * <p>The access context is reconstructed with a minimal system principal {@code SYSTEM:pki}
     * and purpose {@code SIGN}.</p>
     *
     * @param obj Encoded object.
     * @return Decoded continuation.
     */
    public static SignContinuation decode(EncodedObject obj) {
      Objects.requireNonNull(obj, "obj");
      if (obj.encoding() != Encoding.BINARY) {
        throw new IllegalArgumentException("Expected BINARY continuation payload");
      }

      final ByteBuffer bb = ByteBuffer.wrap(obj.bytes());
      final byte version = bb.get();
      // Any other version byte is rejected; there is no fallback to another layout.
      if (version != VERSION) {
        throw new IllegalArgumentException("Unsupported continuation version");
      }

      final int algLen = Short.toUnsignedInt(bb.getShort());
      final byte[] algBytes = new byte[algLen];
      bb.get(algBytes);
      final String algId = new String(algBytes, StandardCharsets.UTF_8);

      // The ordinal is read unsigned and indexes Encoding.values(); an out-of-range value throws
      // ArrayIndexOutOfBoundsException.
      final Encoding payloadEnc = Encoding.values()[Byte.toUnsignedInt(bb.get())];
      // Read as a signed int, matching putInt in encode.
      final int payloadLen = bb.getInt();
      final byte[] payloadBytes = new byte[payloadLen];
      // A buffer shorter than a declared length throws BufferUnderflowException.
      bb.get(payloadBytes);

      final int keyLen = Short.toUnsignedInt(bb.getShort());
      final byte[] keyBytes = new byte[keyLen];
      bb.get(keyBytes);
      final KeyRef keyRef = new KeyRef(new String(keyBytes, StandardCharsets.UTF_8));

      final Encoding prefEnc = Encoding.values()[Byte.toUnsignedInt(bb.get())];

      // The op bytes are read even when the flag is 0, keeping decode aligned with encode, which
      // then writes a zero length.
      final boolean hasOp = bb.get() != 0;
      final int opLen = Short.toUnsignedInt(bb.getShort());
      final byte[] opBytes = new byte[opLen];
      bb.get(opBytes);
      Optional<PkiId> signerOpId = Optional.empty();
      if (hasOp) {
        signerOpId = Optional.of(new PkiId(new String(opBytes, StandardCharsets.UTF_8)));
      }

      // Minimal system principal for the delegated request.
      final Principal sys = new Principal("SYSTEM", "pki");
      final Purpose purpose = new Purpose("SIGN");
      // The access context is not stored. Every decoded continuation therefore carries SYSTEM:pki
      // with purpose SIGN, whatever context it was created with; the endpoint signs as the
      // workflow's owner.
      final AccessContext ac = new AccessContext(sys, purpose, Optional.empty(), Optional.empty());

      return new SignContinuation(
          ac,
          algId,
          new EncodedObject(payloadEnc, payloadBytes),
          keyRef,
          prefEnc,
          signerOpId
      );
    }
  }

}
