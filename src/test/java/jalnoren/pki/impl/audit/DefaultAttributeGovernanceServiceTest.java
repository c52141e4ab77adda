/*
 * Checks how DefaultAttributeGovernanceService gates reads, exports, writes and derives of
 * attributes, and what it writes to the audit trail. An audit service is opened through
 * PkiBootstrap with a file sink in a temporary directory. It is wrapped together with a lambda
 * controller and the system clock. Each call goes to the controller for the attribute's definition
 * and action, and the result is either returned, redacted, refused or left unchanged. The audit
 * trail is then searched by category, credential id and principal, and the matching events are
 * counted and inspected.
 */
package jalnoren.pki.impl.audit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeAccessPolicy;
import jalnoren.pki.api.attr.AttributeCatalogue;
import jalnoren.pki.api.attr.AttributeDefinition;
import jalnoren.pki.api.attr.AttributeExportTarget;
import jalnoren.pki.api.attr.AttributeId;
import jalnoren.pki.api.attr.AttributeMeta;
import jalnoren.pki.api.attr.AttributeSensitivity;
import jalnoren.pki.api.attr.AttributeSet;
import jalnoren.pki.api.attr.AttributeStability;
import jalnoren.pki.api.attr.AttributeValue;
import jalnoren.pki.api.attr.AttributeValueType;
import jalnoren.pki.api.audit.AccessAction;
import jalnoren.pki.api.audit.AccessContext;
import jalnoren.pki.api.audit.AccessDecision;
import jalnoren.pki.api.audit.AuditEvent;
import jalnoren.pki.api.audit.AuditQuery;
import jalnoren.pki.api.audit.AuditService;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.api.audit.Purpose;
import jalnoren.pki.impl.core.attr.SimpleAttributeSet;
import jalnoren.pki.spi.bootstrap.PkiBootstrap;

class DefaultAttributeGovernanceServiceTest {

    /**
     * Ids for the four fixed definitions held in DEFS; SECRET_BYTES lets redaction be checked on a
     * byte value as well as on a string.
     */
    static final AttributeId PUB = new AttributeId("urn:test:pub");
    static final AttributeId SECRET = new AttributeId("urn:test:secret");
    static final AttributeId SECRET_BYTES = new AttributeId("urn:test:secret-bytes");
    static final AttributeId QUIET = new AttributeId("urn:test:quiet");

    /**
     * Every definition is STABLE and allows export only to the API target. The audit flag goes
     * into both boolean slots of the access policy.
     */
    static AttributeDefinition def(AttributeId id, AttributeValueType type, AttributeSensitivity s, boolean audit) {
        return new AttributeDefinition(id, id.value(), type, false, s, AttributeStability.STABLE,
                new AttributeAccessPolicy(audit, audit, Set.of(AttributeExportTarget.API)),
                new AttributeMeta("test", List.of(), List.of(), List.of(), Map.of()));
    }

    /**
     * QUIET is the only definition whose audit flag is false, which is why its derive call leaves
     * no event.
     */
    static final Map<AttributeId, AttributeDefinition> DEFS = Map.of(
            PUB, def(PUB, AttributeValueType.STRING, AttributeSensitivity.PUBLIC, true),
            SECRET, def(SECRET, AttributeValueType.STRING, AttributeSensitivity.SECRET, true),
            SECRET_BYTES, def(SECRET_BYTES, AttributeValueType.BYTES, AttributeSensitivity.SECRET, true),
            QUIET, def(QUIET, AttributeValueType.STRING, AttributeSensitivity.PUBLIC, false));

    /**
     * Catalogue backed by DEFS; find gives an empty Optional for any id outside the map, which is
     * how the unknown-id read is exercised.
     */
    static final AttributeCatalogue CATALOGUE = new AttributeCatalogue() {
        @Override
        public Optional<AttributeDefinition> find(AttributeId id) {
            return Optional.ofNullable(DEFS.get(id));
        }

        @Override
        public List<AttributeDefinition> listAll() {
            return List.copyOf(DEFS.values());
        }
    };

    /**
     * Every call uses the same principal and credential id, so the audit search at the end can
     * filter on both.
     */
    static AccessContext ctx(String purpose) {
        return new AccessContext(new Principal("human", "CN=alice,O=Example"), new Purpose(purpose),
                Optional.of(new PkiId("x509:leaf")), Optional.empty());
    }

    @Test
    void decisionsRedactionsAndAuditThroughTheFileSink(@TempDir Path dir) {
        // The properties choose the file sink rooted in the temp directory. They are cleared in
        // finally, even if openAudit throws, so later tests do not inherit them.
        System.setProperty("jalnoren.pki.audit", "file");
        System.setProperty("jalnoren.pki.audit.root", dir.toString());
        final AuditService audit;
        try {
            audit = (AuditService) PkiBootstrap.openAudit();
        } finally {
            System.clearProperty("jalnoren.pki.audit");
            System.clearProperty("jalnoren.pki.audit.root");
        }
        // Secrets may be read and exported, never written; a throwing controller counts as DENY.
        final DefaultAttributeGovernanceService gov = new DefaultAttributeGovernanceService((d, action, c) -> {
            // This throw exercises the rule that a failing controller counts as DENY; the derive
            // of QUIET further down must then hand back the input set.
            if (d.id().equals(QUIET) && action == AccessAction.DERIVE) {
                throw new IllegalStateException("boom");
            }
            return d.sensitivity() == AttributeSensitivity.SECRET && action == AccessAction.WRITE ? AccessDecision.DENY
                    : AccessDecision.ALLOW;
        }, audit, Clock.systemUTC());
        // The set holds PUB, SECRET and SECRET_BYTES but not QUIET.
        final AttributeSet set = SimpleAttributeSet.builder().put(PUB, new AttributeValue.StringValue("hello"))
                .put(SECRET, new AttributeValue.StringValue("s3cret"))
                .put(SECRET_BYTES, new AttributeValue.BytesValue(new byte[] {1, 2, 3})).build();

        assertEquals(Optional.of(new AttributeValue.StringValue("hello")), gov.read(CATALOGUE, set, PUB, ctx("API")));
        assertEquals(Optional.of(new AttributeValue.StringValue("s3cret")), gov.read(CATALOGUE, set, SECRET, ctx("API")));
        // The purpose is given in lower case here, and the export is still allowed, so purpose
        // matching against the API target is expected to ignore case.
        assertEquals(Optional.of(new AttributeValue.StringValue("hello")), gov.export(CATALOGUE, set, PUB, ctx("api")));
        // An exported secret string comes back as the literal "[REDACTED]" rather than its value.
        assertEquals(Optional.of(new AttributeValue.StringValue("[REDACTED]")), gov.export(CATALOGUE, set, SECRET, ctx("API")));
        final AttributeValue bytes = gov.export(CATALOGUE, set, SECRET_BYTES, ctx("API")).orElseThrow();
        // An exported secret byte value is replaced by a single zero byte, not by the three
        // original bytes.
        assertArrayEquals(new byte[1], ((AttributeValue.BytesValue) bytes).value());
        // LDAP is not among the definition's export targets, so the export yields empty and is
        // audited as DENY.
        assertEquals(Optional.empty(), gov.export(CATALOGUE, set, PUB, ctx("LDAP")));
        // A denied write returns the very same set instance, not a copy.
        assertSame(set, gov.write(CATALOGUE, set, SECRET, new AttributeValue.StringValue("x"), ctx("API")));
        // An allowed write returns a set in which PUB now holds the new value.
        assertEquals(Optional.of(new AttributeValue.StringValue("y")),
                gov.write(CATALOGUE, set, PUB, new AttributeValue.StringValue("y"), ctx("API")).get(PUB));
        // An id the catalogue does not know reads as empty but is still audited, with sensitivity
        // UNKNOWN.
        assertEquals(Optional.empty(), gov.read(CATALOGUE, set, new AttributeId("urn:test:unknown"), ctx("API")));
        assertSame(set, gov.derive(CATALOGUE, set, QUIET, ctx("API")));
        // Deriving into an empty set is expected to produce "derived:" followed by the attribute
        // id.
        assertEquals(Optional.of(new AttributeValue.StringValue("derived:urn:test:pub")),
                gov.derive(CATALOGUE, new SimpleAttributeSet(), PUB, ctx("API")).get(PUB));

        // AuditQuery fields in order: category, three unused filters, credential id, principal
        // name.
        final List<AuditEvent> events = audit.search(new AuditQuery(Optional.of("ATTRIBUTE_GOVERNANCE"), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.of(new PkiId("x509:leaf")), Optional.of("CN=alice,O=Example")));
        // One event for each call above but QUIET's derive: QUIET never audits; the unknown id always does.
        assertEquals(10, events.size(), "audited calls");
        // Exactly one WRITE event concerns SECRET, and its decision is DENY.
        assertEquals(List.of("DENY"), events.stream().filter(e -> e.action().equals("WRITE") && e.details().get("attributeId")
                .equals(SECRET.value())).map(e -> e.details().get("decision")).toList());
        // The export to LDAP and the read of the unknown id.
        assertEquals(2, events.stream().filter(e -> (e.details().get("decision").equals("DENY")
                && e.action().equals("EXPORT")) || e.details().get("sensitivity").equals("UNKNOWN")).count());
        // Every event records the principal name, and no detail value contains the secret string,
        // not even the events for the redacted export or the refused write.
        for (AuditEvent e : events) {
            assertEquals("CN=alice,O=Example", e.details().get("principalName"));
            assertTrue(e.details().values().stream().noneMatch(v -> v.contains("s3cret")));
        }
    }
}
