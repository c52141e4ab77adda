/*
 * Checks the file-backed async bus that PkiBootstrap opens. The test submits operations, lets a
 * sweep poll a test endpoint and expire late ones, applies direct updates, resubmits an id and
 * consumes a result. It then reopens a second bus on the same log to check what survived. open()
 * sets the log path property only for the bootstrap call, and MapEndpoint answers from two maps
 * that the test fills before each sweep.
 */
package jalnoren.pki.impl.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.spi.bootstrap.PkiBootstrap;
import jalnoren.pki.util.async.AsyncBus;
import jalnoren.pki.util.async.AsyncEndpoint;
import jalnoren.pki.util.async.AsyncState;
import jalnoren.pki.util.async.AsyncStatus;

class FileBackedAsyncBusTest {

    static final Principal OWNER = new Principal("USER", "alice:x");
    /**
     * Every submit uses T0 or a few seconds after it, and the sweep time is given explicitly, so
     * deadlines never depend on the wall clock.
     */
    static final Instant T0 = Instant.parse("2026-12-17T10:00:00Z");

    /** Reports whatever status and result the test put for an id. */
    static final class MapEndpoint implements AsyncEndpoint<PkiId, Object> {
        final Map<PkiId, AsyncStatus> statuses = new HashMap<>();
        final Map<PkiId, Object> results = new HashMap<>();

        @Override
        public Optional<AsyncStatus> status(PkiId opId) {
            // Returns empty for ids the test has not put in, so those operations stay as they are
            // when a sweep polls them.
            return Optional.ofNullable(statuses.get(opId));
        }

        @Override
        public Optional<Object> result(PkiId opId) {
            return Optional.ofNullable(results.get(opId));
        }
    }

    static AsyncBus<PkiId, Principal, String, Object> open(Path log) {
        // Set only around the bootstrap call and cleared in finally, so each call to open(...)
        // must pass the log it wants.
        System.setProperty("jalnoren.pki.async.logPath", log.toString());
        try {
            return PkiBootstrap.openAsyncBus();
        } finally {
            System.clearProperty("jalnoren.pki.async.logPath");
        }
    }

    @Test
    void tracksExpiresAndReplaysOperations(@TempDir Path dir) {
        final Path log = dir.resolve("async.log");
        final AsyncBus<PkiId, Principal, String, Object> bus = open(log);
        final MapEndpoint endpoint = new MapEndpoint();
        bus.registerEndpoint("ep", endpoint);
        final List<AsyncState> seen = new ArrayList<>();
        // Every status event's state is collected; the later check uses containsAll, so neither
        // order nor repeats are tested.
        final var registration = bus.subscribe(e -> seen.add(e.status().state()));

        final PkiId done = new PkiId("op:done");
        final PkiId slow = new PkiId("op:slow");
        final PkiId open = new PkiId("op:open");
        bus.submit(done, "T", OWNER, "ep", T0, Duration.ofHours(1));
        // This operation lives one second from T0, so the sweep at T0 plus two seconds is past its
        // deadline; the other two live one hour.
        bus.submit(slow, "T", OWNER, "ep", T0, Duration.ofSeconds(1));
        bus.submit(open, "T", OWNER, "ep", T0, Duration.ofHours(1));
        assertEquals(AsyncState.SUBMITTED, bus.status(open).orElseThrow().state());

        // A sweep expires what is past its deadline and polls the endpoint for the rest.
        endpoint.statuses.put(done, new AsyncStatus(AsyncState.SUCCEEDED, T0.plusSeconds(1), Optional.of("OK"), Map.of("k", "v&=\\")));
        endpoint.results.put(done, "result");
        endpoint.statuses.put(open, new AsyncStatus(AsyncState.RUNNING, T0.plusSeconds(1), Optional.empty(), Map.of()));
        // The sweep expires slow and takes its new state from the endpoint for done (SUCCEEDED)
        // and open (RUNNING).
        bus.sweep(T0.plusSeconds(2));
        assertEquals(AsyncState.EXPIRED, bus.status(slow).orElseThrow().state());
        // An expired operation keeps its status but has no snapshot.
        assertEquals(Optional.empty(), bus.snapshot(slow));
        assertEquals(AsyncState.RUNNING, bus.status(open).orElseThrow().state());
        // Details holding '&', '=' and '\' come back unchanged from the endpoint's status.
        assertEquals(Map.of("k", "v&=\\"), bus.status(done).orElseThrow().details());
        assertTrue(seen.containsAll(List.of(AsyncState.SUBMITTED, AsyncState.EXPIRED, AsyncState.SUCCEEDED, AsyncState.RUNNING)));

        // An update to a terminal state other than SUCCEEDED drops the operation but keeps its status.
        final PkiId failed = new PkiId("op:failed");
        // This operation is updated directly, with no sweep and no endpoint answer.
        bus.submit(failed, "T", OWNER, "ep", T0, Duration.ofHours(1));
        final AsyncStatus failure = new AsyncStatus(AsyncState.FAILED, T0.plusSeconds(3), Optional.of("BAD"),
                Map.of("error", "a|b\nc\r"));
        bus.update(failed, failure, Optional.empty());
        assertEquals(Optional.empty(), bus.snapshot(failed));
        // Events after this point are no longer added to seen.
        registration.close();

        // Submitting an id again drops the result it never consumed.
        final PkiId again = new PkiId("op:again");
        bus.submit(again, "T", OWNER, "ep", T0, Duration.ofHours(1));
        bus.update(again, new AsyncStatus(AsyncState.SUCCEEDED, T0.plusSeconds(3), Optional.empty(), Map.of()), Optional.of("old"));
        // Resubmitting the same id at T0 plus four seconds discards the SUCCEEDED result "old"
        // that was never consumed.
        bus.submit(again, "T", OWNER, "ep", T0.plusSeconds(4), Duration.ofHours(1));
        assertEquals(Optional.empty(), bus.consumeResult(again));

        // The file bus keeps results in memory only: consuming removes the operation.
        assertEquals(Optional.of("result"), bus.consumeResult(done));
        // Consuming the result removes the whole operation, status included.
        assertEquals(Optional.empty(), bus.status(done));

        // A second bus reads the same log, so everything checked below must come from the file,
        // not from memory.
        final AsyncBus<PkiId, Principal, String, Object> reopened = open(log);
        assertEquals(AsyncState.EXPIRED, reopened.status(slow).orElseThrow().state());
        // The full FAILED status, with its message and details, is rebuilt from the log.
        assertEquals(Optional.of(failure), reopened.status(failed));
        // Ended and consumed operations stay dropped after a restart.
        assertEquals(Optional.empty(), reopened.snapshot(slow));
        assertEquals(Optional.empty(), reopened.snapshot(failed));
        // Done was consumed before the reopen, so the log leaves no trace of it.
        assertEquals(Optional.empty(), reopened.status(done));
        assertEquals(AsyncState.RUNNING, reopened.status(open).orElseThrow().state());
        assertEquals(OWNER, reopened.snapshot(open).orElseThrow().owner());
        // The deadline is the submit time plus the lifetime: T0 plus one hour.
        assertEquals(T0.plus(Duration.ofHours(1)), reopened.snapshot(open).orElseThrow().expiresAt());
        // Results live in memory only, so none exists after the reopen.
        assertEquals(Optional.empty(), reopened.consumeResult(done));
    }
}
