package jalnoren.pki.util.async.impl;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import jalnoren.pki.util.async.AsyncBus;
import jalnoren.pki.util.async.AsyncEndpoint;
import jalnoren.pki.util.async.AsyncEvent;
import jalnoren.pki.util.async.AsyncHandler;
import jalnoren.pki.util.async.AsyncOperationSnapshot;
import jalnoren.pki.util.async.AsyncRegistration;
import jalnoren.pki.util.async.AsyncState;
import jalnoren.pki.util.async.AsyncStatus;
import jalnoren.pki.util.async.codec.IdCodec;
import jalnoren.pki.util.async.codec.ResultCodec;

/**
 * Append-only-store-backed {@link AsyncBus} implementation.
 * <p>
 * <b>Design goals:</b>
 * <ul>
 *   <li><b>Durable</b>: records are appended to a pipe-delimited line store and replayed on startup.</li>
 *   <li><b>Bounded memory</b>: consumed results and terminal non-success operations are removed from memory.</li>
 *   <li><b>Explicit lifecycle</b>: TTL/expiry is modeled as a deterministic transition to {@link AsyncState#EXPIRED}.</li>
 * </ul>
 *
 * <h2>File format</h2>
 * Each line is one record, encoded as {@code KIND|field1|field2|...}.
 * Operation ids, owners, endpoint ids and results are encoded by the injected codecs.
 *
 * <p>Record kinds:</p>
 * <ul>
 *   <li>{@code S1}: submitted operation (immutable snapshot part)</li>
 *   <li>{@code T1}: status update (last wins)</li>
 *   <li>{@code R1}: stored result (last wins, if present)</li>
 *   <li>{@code D1}: consumed operation (deleted)</li>
 * </ul>
 *
 * <h2>In-memory model</h2>
 * The bus keeps:
 * <ul>
 *   <li>{@code active}: operations currently tracked (submitted or updated but not deleted)</li>
 *   <li>{@code lastStatus}: latest status for each operation</li>
 *   <li>{@code results}: stored results not yet consumed</li>
 * </ul>
 *
 * <h2>Concurrency</h2>
 * Internal maps and the handler list are wrapped with {@link Collections#synchronizedMap(Map)} and
 * {@link Collections#synchronizedList(List)}; compound operations are not atomic.
 *
 * <h2>Logging</h2>
 * <ul>
 *   <li>Never log endpoint-provided result payloads.</li>
 *   <li>Avoid verbose per-event logs at INFO; prefer FINE for chatty internals.</li>
 * </ul>
 */
public final class DurableAsyncBus<OpId, Owner, EndpointId, Result> implements AsyncBus<OpId, Owner, EndpointId, Result> {

    private static final Logger LOG = Logger.getLogger(DurableAsyncBus.class.getName());

    private static final String REC_SNAPSHOT = "S1";
    private static final String REC_STATUS = "T1";
    private static final String REC_RESULT = "R1";
    private static final String REC_DELETE = "D1";

    private final IdCodec<OpId> opIdCodec;
    private final IdCodec<Owner> ownerCodec;
    private final IdCodec<EndpointId> endpointCodec;
    private final ResultCodec<Result> resultCodec;

    private final AppendOnlyLineStore store;

    private final Map<OpId, AsyncOperationSnapshot<OpId, Owner, EndpointId>> active;
    private final Map<OpId, AsyncStatus> lastStatus;
    private final Map<OpId, Result> results;
    private final Map<EndpointId, AsyncEndpoint<OpId, Result>> endpointsById;
    private final List<AsyncHandler<OpId, Owner, EndpointId, Result>> handlers;

    /**
     * Creates an async bus backed by {@code store} and replays existing records on startup.
     *
     * @param opIdCodec id codec for operations
     * @param ownerCodec codec for owners
     * @param endpointCodec codec for endpoint ids
     * @param resultCodec codec for results (may be non-persisting)
     * @param store append-only record store
     */
    public DurableAsyncBus(IdCodec<OpId> opIdCodec,
                           IdCodec<Owner> ownerCodec,
                           IdCodec<EndpointId> endpointCodec,
                           ResultCodec<Result> resultCodec,
                           AppendOnlyLineStore store) {
        this.opIdCodec = Objects.requireNonNull(opIdCodec, "opIdCodec");
        this.ownerCodec = Objects.requireNonNull(ownerCodec, "ownerCodec");
        this.endpointCodec = Objects.requireNonNull(endpointCodec, "endpointCodec");
        this.resultCodec = Objects.requireNonNull(resultCodec, "resultCodec");
        this.store = Objects.requireNonNull(store, "store");

        // Insertion order here sets the order in which sweeps visit operations.
        this.active = Collections.synchronizedMap(new LinkedHashMap<>());
        this.lastStatus = Collections.synchronizedMap(new HashMap<>());
        this.results = Collections.synchronizedMap(new HashMap<>());
        this.endpointsById = Collections.synchronizedMap(new HashMap<>());
        this.handlers = Collections.synchronizedList(new ArrayList<>());

        // Replay runs in the constructor, so a constructed bus already reflects every readable
        // record in the store.
        replay();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerEndpoint(EndpointId endpointId, AsyncEndpoint<OpId, Result> endpoint) {
        Objects.requireNonNull(endpointId, "endpointId");
        Objects.requireNonNull(endpoint, "endpoint");
        // Registering the same id again replaces the previous endpoint; later sweeps poll the new
        // one.
        endpointsById.put(endpointId, endpoint);
        if (LOG.isLoggable(Level.INFO)) {
            // Only the encoded id is logged, never endpoint payloads.
            LOG.log(Level.INFO, "Registered async endpoint id={0}", new Object[]{safeEndpoint(endpointId)});
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AsyncRegistration subscribe(AsyncHandler<OpId, Owner, EndpointId, Result> handler) {
        Objects.requireNonNull(handler, "handler");
        handlers.add(handler);
        return new AsyncRegistration() {
            private volatile boolean closed;

            @Override
            public void close() {
                // The flag makes close() idempotent. A handler subscribed twice has two list
                // entries, and each registration's close removes one.
                if (closed) {
                    return;
                }
                closed = true;
                handlers.remove(handler);
            }
        };
    }

    /**
     * {@inheritDoc}
     *
     * <p>Registers a snapshot in {@code active}, sets an initial {@link AsyncState#SUBMITTED} status,
     * appends records to the store, and dispatches handlers.</p>
     */
    @Override
    public AsyncOperationSnapshot<OpId, Owner, EndpointId> submit(OpId opId,
                                                                  String type,
                                                                  Owner owner,
                                                                  EndpointId endpointId,
                                                                  Instant createdAt,
                                                                  Duration ttl) {

        Objects.requireNonNull(opId, "opId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(endpointId, "endpointId");
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(ttl, "ttl");

        if (type.isBlank()) {
            throw new IllegalArgumentException("type must not be blank");
        }
        if (ttl.isZero() || ttl.isNegative()) {
            throw new IllegalArgumentException("ttl must be positive");
        }

        // Instant.plus throws DateTimeException if the deadline falls past Instant.MAX.
        Instant expiresAt = createdAt.plus(ttl);
        AsyncOperationSnapshot<OpId, Owner, EndpointId> snap =
                new AsyncOperationSnapshot<>(opId, type, owner, endpointId, createdAt, expiresAt);

        // Submitting an existing opId replaces its snapshot, drops a result it never consumed and
        // resets its status to SUBMITTED.
        active.put(opId, snap);
        results.remove(opId);

        AsyncStatus init = new AsyncStatus(AsyncState.SUBMITTED, createdAt, Optional.of("SUBMITTED"), Map.of("type", type));
        lastStatus.put(opId, init);

        // The snapshot line is appended before its status line, so replay sees them in the same
        // order.
        store.appendLine(encodeSnapshotLine(snap));
        store.appendLine(encodeStatusLine(opId, init));

        dispatchEvent(opId, snap, init, Optional.empty());

        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "Submitted async opId={0} type={1} endpoint={2}",
                    new Object[]{safeOpId(opId), type, safeEndpoint(endpointId)});
        }

        return snap;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Applies a status update and optionally persists/stores a result.</p>
     */
    @Override
    public void update(OpId opId, AsyncStatus status, Optional<Result> result) {
        Objects.requireNonNull(opId, "opId");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(result, "result");

        AsyncOperationSnapshot<OpId, Owner, EndpointId> snap = active.get(opId);
        // Operations already dropped after failure, cancellation or expiry are unknown here, so
        // late updates for them are discarded.
        if (snap == null) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Ignoring update for unknown async opId={0}", new Object[]{safeOpId(opId)});
            }
            return;
        }

        lastStatus.put(opId, status);
        store.appendLine(encodeStatusLine(opId, status));

        if (result.isPresent()) {
            if (resultCodec.persistsResults()) {
                store.appendLine(encodeResultLine(opId, result.get()));
            }
            // The result is kept in memory even when the codec does not persist it. In that case
            // it does not survive a restart.
            results.put(opId, result.get());
        }

        // Dispatch happens after the result is stored, so a handler may call consumeResult() from
        // onEvent().
        dispatchEvent(opId, snap, status, result);

        // Operation/result consumption policy:
        // - Keep the result until the caller explicitly calls consumeResult().
        // - Drop non-consumable bookkeeping for terminal non-success states.
        if (status.isTerminal() && status.state() != AsyncState.SUCCEEDED) {
            // dropActiveOperation keeps lastStatus, so status() still answers for failed
            // operations while snapshot() returns empty.
            dropActiveOperation(opId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<AsyncStatus> status(OpId opId) {
        Objects.requireNonNull(opId, "opId");
        return Optional.ofNullable(lastStatus.get(opId));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<AsyncOperationSnapshot<OpId, Owner, EndpointId>> snapshot(OpId opId) {
        Objects.requireNonNull(opId, "opId");
        return Optional.ofNullable(active.get(opId));
    }

    /**
     * {@inheritDoc}
     *
     * <p>Returns the stored result (if any) and then <em>deletes</em> the operation from memory.</p>
     */
    @Override
    public Optional<Result> consumeResult(OpId opId) {
        Objects.requireNonNull(opId, "opId");

        // With no stored result, nothing is deleted. Calling this before success leaves the
        // operation tracked.
        Result r = results.remove(opId);
        if (r == null) {
            return Optional.empty();
        }
        deleteOperation(opId);
        // The D1 record makes replay delete the operation again.
        store.appendLine(REC_DELETE + "|" + opIdCodec.encode(opId));
        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "Consumed async result opId={0}", new Object[]{safeOpId(opId)});
        }
        return Optional.of(r);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Sweep enforces expiry and polls endpoints for non-terminal operations.</p>
     */
    @Override
    public void sweep(Instant now) {
        Objects.requireNonNull(now, "now");
        // Expiry runs first, so operations past their deadline are dropped before their endpoints
        // are polled.
        sweepExpired(now);

        // The copy is needed because update() and sweepExpired() remove entries from active during
        // the loop. Since active is a LinkedHashMap, operations are visited in submit/replay
        // order.
        List<AsyncOperationSnapshot<OpId, Owner, EndpointId>> open = List.copyOf(active.values());
        for (AsyncOperationSnapshot<OpId, Owner, EndpointId> snap : open) {
            OpId opId = snap.opId();

            AsyncStatus st = lastStatus.get(opId);
            // SUCCEEDED operations stay in active until their result is consumed, so terminal ones
            // are skipped here rather than polled again.
            if (st != null && st.isTerminal()) {
                continue;
            }

            AsyncEndpoint<OpId, Result> endpoint = endpointsById.get(snap.endpointId());
            if (endpoint == null) {
                continue;
            }

            Optional<AsyncStatus> statusOpt;
            try {
                statusOpt = endpoint.status(opId);
            } catch (RuntimeException ex) {
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.log(Level.WARNING, "Async endpoint status() failed; opId=" + safeOpId(opId), ex);
                }
                continue;
            }

            if (statusOpt.isEmpty()) {
                continue;
            }

            AsyncStatus polled = statusOpt.get();

            AsyncStatus prev = lastStatus.get(opId);
            // Skipping a poll that repeats the last known state and timestamp keeps each sweep
            // from appending a duplicate T1 line and re-dispatching the same event to handlers.
            if (prev != null && prev.updatedAt().equals(polled.updatedAt()) && prev.state() == polled.state()) {
                continue;
            }

            Optional<Result> res = Optional.empty();
            // A result is fetched only for SUCCEEDED. If result() throws, the status is still
            // applied, just with an empty result.
            if (polled.state() == AsyncState.SUCCEEDED) {
                try {
                    res = endpoint.result(opId);
                } catch (RuntimeException ex) {
                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.log(Level.WARNING, "Async endpoint result() failed; opId=" + safeOpId(opId), ex);
                    }
                }
            }

            update(opId, polled, res);
        }
    }


    private void sweepExpired(Instant now) {
        List<Map.Entry<OpId, AsyncOperationSnapshot<OpId, Owner, EndpointId>>> entries =
                List.copyOf(active.entrySet());

        for (Map.Entry<OpId, AsyncOperationSnapshot<OpId, Owner, EndpointId>> e : entries) {
            OpId opId = e.getKey();
            AsyncOperationSnapshot<OpId, Owner, EndpointId> snap = e.getValue();

            // Expiry is strict: an operation whose expiresAt equals now is still live.
            if (!now.isAfter(snap.expiresAt())) {
                continue;
            }

            AsyncStatus expired = new AsyncStatus(AsyncState.EXPIRED, now, Optional.of("EXPIRED"), Map.of("reason", "deadline-exceeded"));
            lastStatus.put(opId, expired);
            store.appendLine(encodeStatusLine(opId, expired));

            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, "Expired async operation opId={0} type={1}", new Object[]{safeOpId(opId), snap.type()});
            }

            dispatchEvent(opId, snap, expired, Optional.empty());
            // This also removes a SUCCEEDED result that was never consumed. lastStatus keeps the
            // EXPIRED status so status() still reports it.
            dropActiveOperation(opId);
        }
    }

    /**
     * This leaves lastStatus in place. Only deleteOperation removes all three entries for an
     * operation.
     */
    private void dropActiveOperation(OpId opId) {
        active.remove(opId);
        results.remove(opId);
    }

    private void deleteOperation(OpId opId) {
        dropActiveOperation(opId);
        lastStatus.remove(opId);
    }

    private void dispatchEvent(OpId opId,
                               AsyncOperationSnapshot<OpId, Owner, EndpointId> snap,
                               AsyncStatus status,
                               Optional<Result> result) {

        AsyncEvent<OpId, Owner, EndpointId, Result> event =
                new AsyncEvent<>(snap, status, result);

        // Iterating a copy lets handlers subscribe or close registrations during dispatch.
        List<AsyncHandler<OpId, Owner, EndpointId, Result>> copy = List.copyOf(handlers);
        for (AsyncHandler<OpId, Owner, EndpointId, Result> h : copy) {
            try {
                h.onEvent(event);
            } catch (RuntimeException ex) {
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.log(Level.WARNING, "Async handler failed; opId=" + safeOpId(opId), ex);
                }
            }
        }
    }

    private void replay() {
        List<String> lines = store.readAllLines();
        if (lines.isEmpty()) {
            return;
        }

        int applied = 0;
        // Lines apply in file order, so the last T1 or R1 for an operation wins. Unknown record
        // kinds are ignored and not counted.
        for (String line : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            try {
                if (line.startsWith(REC_SNAPSHOT + "|")) {
                    applySnapshotLine(line);
                    applied++;
                } else if (line.startsWith(REC_STATUS + "|")) {
                    applyStatusLine(line);
                    applied++;
                } else if (line.startsWith(REC_RESULT + "|")) {
                    applyResultLine(line);
                    applied++;
                } else if (line.startsWith(REC_DELETE + "|")) {
                    deleteOperation(opIdCodec.decode(split(line, 2)[1]));
                    applied++;
                }
            } catch (RuntimeException ex) {
                // Corruption tolerated: skip line, continue replay.
                LOG.log(Level.WARNING, "Corrupted async store line encountered; skipping.", ex);
            }
        }

        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "Replayed async store lines applied={0} activeOps={1}",
                    new Object[]{applied, active.size()});
        }
    }

    private void applySnapshotLine(String line) {
        String[] parts = split(line, 7);
        // S1|opIdEnc|type|ownerEnc|endpointEnc|createdAtIso|expiresAtIso
        OpId opId = opIdCodec.decode(parts[1]);
        String type = parts[2];
        Owner owner = ownerCodec.decode(parts[3]);
        EndpointId endpointId = endpointCodec.decode(parts[4]);
        Instant createdAt = Instant.parse(parts[5]);
        Instant expiresAt = Instant.parse(parts[6]);

        AsyncOperationSnapshot<OpId, Owner, EndpointId> snap =
                new AsyncOperationSnapshot<>(opId, type, owner, endpointId, createdAt, expiresAt);
        active.put(opId, snap);
        results.remove(opId);
    }

    private void applyStatusLine(String line) {
        String[] parts = split(line, 6);
        // T1|opIdEnc|state|updatedAtIso|detailCodeOrEmpty|detailsEnc
        OpId opId = opIdCodec.decode(parts[1]);
        AsyncState state = AsyncState.valueOf(parts[2]);
        Instant updatedAt = Instant.parse(parts[3]);
        // A blank field means no detail code.
        Optional<String> dc = parts[4].isBlank() ? Optional.empty() : Optional.of(unescape(parts[4]));
        Map<String, String> details = decodeDetails(parts[5]);

        AsyncStatus st = new AsyncStatus(state, updatedAt, dc, details);
        lastStatus.put(opId, st);
        // As in update(), a terminal state other than SUCCEEDED drops the operation.
        if (st.isTerminal() && st.state() != AsyncState.SUCCEEDED) {
            dropActiveOperation(opId);
        }
    }

    private void applyResultLine(String line) {
        // With a non-persisting codec, R1 lines are ignored rather than decoded.
        if (!resultCodec.persistsResults()) {
            return;
        }
        String[] parts = split(line, 3);
        // R1|opIdEnc|resultEnc
        OpId opId = opIdCodec.decode(parts[1]);
        // Decoding happens inside replay's catch, so an undecodable result skips only this line.
        Result r = resultCodec.decode(parts[2]);
        results.put(opId, r);
    }

    private String encodeSnapshotLine(AsyncOperationSnapshot<OpId, Owner, EndpointId> snap) {
        // Type is written unescaped. A '|' inside it changes the field count, so the line fails
        // the arity check on replay and is skipped.
        return REC_SNAPSHOT + "|"
                + opIdCodec.encode(snap.opId()) + "|"
                + snap.type() + "|"
                + ownerCodec.encode(snap.owner()) + "|"
                + endpointCodec.encode(snap.endpointId()) + "|"
                + snap.createdAt().toString() + "|"
                + snap.expiresAt().toString();
    }

    private String encodeStatusLine(OpId opId, AsyncStatus st) {
        // T1|opIdEnc|state|updatedAtIso|detailCode|detailsEnc
        String dc = escape(st.detailCode().orElse(""));
        String details = encodeDetails(st.details());
        return REC_STATUS + "|"
                + opIdCodec.encode(opId) + "|"
                + st.state().name() + "|"
                + st.updatedAt().toString() + "|"
                + dc + "|"
                + details;
    }

    private String encodeResultLine(OpId opId, Result r) {
        // R1|opIdEnc|resultEnc
        return REC_RESULT + "|" + opIdCodec.encode(opId) + "|" + resultCodec.encode(r);
    }

    // === Detail map encoding (store-internal; backslash/ampersand/equal/pipe/line breaks escaped) ===

    private static String encodeDetails(Map<String, String> details) {
        // Empty and null maps both encode as an empty field, which decodes back to an empty map.
        if (details == null || details.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(64);
        boolean first = true;
        for (Map.Entry<String, String> e : details.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            sb.append(escape(e.getKey())).append('=').append(escape(e.getValue()));
        }
        return sb.toString();
    }

    private static Map<String, String> decodeDetails(String token) {
        if (token == null || token.isBlank()) {
            return Map.of();
        }
        Map<String, String> out = new LinkedHashMap<>();
        List<String> pairs = new ArrayList<>();
        int start = 0;
        // Each pair ends at an '&' that is not escaped. For example, "a=1&b\=c=2" decodes to {a=1,
        // b=c=2}, where the second key is "b=c".
        for (int amp = indexOfUnescaped(token, '&', 0); amp >= 0; amp = indexOfUnescaped(token, '&', start)) {
            pairs.add(token.substring(start, amp));
            start = amp + 1;
        }
        pairs.add(token.substring(start));
        for (String p : pairs) {
            int idx = indexOfUnescaped(p, '=', 0);
            // Pairs with no unescaped '=' (idx -1) or with an empty key (idx 0) are dropped
            // silently.
            if (idx <= 0) {
                continue;
            }
            String k = unescape(p.substring(0, idx));
            String v = unescape(p.substring(idx + 1));
            out.put(k, v);
        }
        // decodeDetails always returns an unmodifiable map.
        return Map.copyOf(out);
    }

    // Finds the first occurrence of ch at or after from that is not preceded by an escaping backslash.
    private static int indexOfUnescaped(String s, char ch, int from) {
        boolean esc = false;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            // The character after a backslash is always consumed as a literal. In "x\\&y" the pair
            // "\\" is an escaped backslash, so the following '&' is a real separator.
            if (esc) {
                esc = false;
            } else if (c == '\\') {
                esc = true;
            } else if (c == ch) {
                return i;
            }
        }
        return -1;
    }

    private static String escape(String s) {
        // Null keys or values are written as empty strings.
        if (s == null) {
            return "";
        }
        // Backslashes must be doubled first. Otherwise the backslashes added before '&' and '='
        // would themselves be doubled. '|' and line breaks would split the record, so they are
        // written as \p, \n and \r.
        return s.replace("\\", "\\\\")
                .replace("&", "\\&")
                .replace("=", "\\=")
                .replace("|", "\\p")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    private static String unescape(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean esc = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (esc) {
                sb.append(c == 'p' ? '|' : c == 'n' ? '\n' : c == 'r' ? '\r' : c);
                esc = false;
                continue;
            }
            // A trailing lone backslash has nothing to escape and is dropped.
            if (c == '\\') {
                esc = true;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String[] split(String line, int expected) {
        // The limit of -1 keeps trailing empty fields. For example, "T1|a|RUNNING|t||" splits into
        // 6 parts with the last two empty, so a status with no detail code and no details still
        // passes the arity check.
        String[] parts = line.split("\\|", -1);
        // Each record kind has a fixed field count: S1 has 7 fields, T1 has 6, R1 has 3 and D1 has 2.
        if (parts.length != expected) {
            throw new IllegalArgumentException("Invalid record arity.");
        }
        return parts;
    }

    private String safeOpId(OpId opId) {
        try {
            String s = opIdCodec.encode(opId);
            // Keep logged ids short.
            if (s.length() <= 30) {
                return s;
            }
            return s.substring(0, 30) + "...";
        } catch (RuntimeException ex) {
            return "<opId>";
        }
    }

    private String safeEndpoint(EndpointId endpointId) {
        try {
            String s = endpointCodec.encode(endpointId);
            if (s.length() <= 30) {
                return s;
            }
            return s.substring(0, 30) + "...";
        } catch (RuntimeException ex) {
            return "<endpoint>";
        }
    }
}
