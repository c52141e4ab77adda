/*
 * Checks that FileAuditSink stores events in a directory and returns them unchanged. One event
 * carries pipes, equals signs, commas, backslashes, a newline and an empty value, all of which the
 * on-disk encoding must survive. Search with no filters returns both events in recording order,
 * and a category-plus-principal filter returns only the matching one. A second sink opened on the
 * same directory finds each event by the id that AuditEventCodec derives, and gives empty for an
 * unknown id.
 */
package jalnoren.pki.impl.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.AuditEvent;
import jalnoren.pki.api.audit.AuditQuery;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.api.audit.Purpose;

class FileAuditSinkTest {

    /**
     * Query with every filter empty, so it matches every recorded event.
     */
    static final AuditQuery ALL = new AuditQuery(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty());

    @Test
    void recordedEventsComeBackUnchangedAndById(@TempDir Path dir) {
        final AuditEvent odd = new AuditEvent(Instant.parse("2026-12-17T10:00:00.123Z"), "CAT|EGORY", "READ",
                new Principal("human", "CN=alice,O=Example"), new Purpose("a=b|c\\d"), Optional.of(new PkiId("x509:ab")),
                Optional.of(new FormatId("x509")),
                Map.of("principalName", "CN=alice,O=Example", "k=1,x", "v|w\\ \n", "empty", ""));
        final AuditEvent plain = new AuditEvent(Instant.parse("2026-12-17T11:00:00Z"), "OTHER", "WRITE",
                new Principal("system", "pki"), new Purpose("API"), Optional.empty(), Optional.empty(), Map.of());
        final FileAuditSink sink = new FileAuditSink(dir);
        sink.record(odd);
        sink.record(plain);

        assertEquals(List.of(odd, plain), sink.search(ALL));
        assertEquals(List.of(odd), sink.search(new AuditQuery(Optional.of("CAT|EGORY"), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.of("CN=alice,O=Example"))));
        // The new sink shares no memory with the first one, so these lookups can only succeed from
        // what was written to disk.
        final FileAuditSink reopened = new FileAuditSink(dir);
        assertEquals(Optional.of(odd), reopened.get(AuditEventCodec.eventId(odd)));
        assertEquals(Optional.of(plain), reopened.get(AuditEventCodec.eventId(plain)));
        assertEquals(Optional.empty(), reopened.get(new PkiId("missing")));
    }
}
