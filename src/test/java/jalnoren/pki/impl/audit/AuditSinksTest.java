/*
 * Tests two audit sinks. The in-memory sink holds at most three events and returns searches in
 * event-time order, not recording order. Recording a fourth event evicts the earliest, and
 * searches filter by object id, category with action and time bounds, or principal name. The
 * stdout sink is checked by capturing System.out and requiring one line per event, with a newline
 * in a field written as a space.
 */
package jalnoren.pki.impl.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.AuditEvent;
import jalnoren.pki.api.audit.AuditQuery;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.api.audit.Purpose;

class AuditSinksTest {

    /**
     * The event time is a fixed base instant plus second, and the "n" detail repeats the second,
     * so events made with different seconds differ.
     */
    static AuditEvent event(int second, String action, String principal, Optional<PkiId> objectId) {
        return new AuditEvent(Instant.parse("2026-12-17T10:00:00Z").plusSeconds(second), "CAT", action,
                new Principal("human", principal), new Purpose("READ"), objectId, Optional.empty(), Map.of("n", "" + second));
    }

    @Test
    void memorySinkFiltersOrdersAndEvictsTheOldest() {
        // The sink holds at most three events.
        final InMemoryAuditSink sink = new InMemoryAuditSink(3);
        final AuditEvent first = event(1, "READ", "alice", Optional.empty());
        sink.record(first);
        final AuditEvent late = event(9, "WRITE", "bob", Optional.of(new PkiId("x509:1")));
        sink.record(late);
        final AuditEvent mid = event(5, "READ", "bob", Optional.of(new PkiId("x509:1")));
        sink.record(mid);
        // Recorded with times 1, 9 and 5 seconds, the events come back in time order 1, 5, 9.
        assertEquals(List.of(first, mid, late), sink.search(FileAuditSinkTest.ALL));
        assertEquals(Optional.of(first), sink.get(AuditEventCodec.eventId(first)));

        final AuditEvent fourth = event(7, "READ", "carol", Optional.empty());
        sink.record(fourth);
        // The fourth record evicts first, which is both the earliest in time and the first
        // recorded, so its id no longer resolves.
        assertEquals(Optional.empty(), sink.get(AuditEventCodec.eventId(first)));
        assertEquals(List.of(mid, fourth, late), sink.search(FileAuditSinkTest.ALL));

        assertEquals(List.of(mid, late), sink.search(new AuditQuery(Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.of(new PkiId("x509:1")), Optional.empty())));
        // The from and to bounds are mid's and fourth's own times and both match, so both bounds
        // are inclusive; late is excluded both as WRITE and as later than the upper bound.
        assertEquals(List.of(mid, fourth), sink.search(new AuditQuery(Optional.of("CAT"), Optional.of("READ"),
                Optional.of(mid.time()), Optional.of(fourth.time()), Optional.empty(), Optional.empty())));
        // The last filter is the principal name, and it matches the two events recorded with that
        // name.
        assertEquals(List.of(mid, late), sink.search(new AuditQuery(Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.of("bob"))));
    }

    @Test
    void stdoutSinkWritesOneLinePerEvent() {
        final PrintStream original = System.out;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped only for the one record call and put back in finally, even if
        // record throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            new StdoutAuditSink().record(event(0, "READ", "line\nbreak", Optional.empty()));
        } finally {
            System.setOut(original);
        }
        final String text = out.toString(StandardCharsets.UTF_8);
        // The newline in the principal name must not start a second line; the next check shows it
        // written as a space.
        assertEquals(1, text.lines().count());
        assertTrue(text.contains("category=CAT action=READ principalType=human principalName=line break purpose=READ"), text);
    }
}
