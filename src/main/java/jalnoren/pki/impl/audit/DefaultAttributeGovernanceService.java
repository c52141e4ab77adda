package jalnoren.pki.impl.audit;

import java.time.Clock;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jalnoren.pki.api.attr.AttributeAccessPolicy;
import jalnoren.pki.api.attr.AttributeCatalogue;
import jalnoren.pki.api.attr.AttributeDefinition;
import jalnoren.pki.api.attr.AttributeExportTarget;
import jalnoren.pki.api.attr.AttributeId;
import jalnoren.pki.api.attr.AttributeSensitivity;
import jalnoren.pki.api.attr.AttributeSet;
import jalnoren.pki.api.attr.AttributeValue;
import jalnoren.pki.api.audit.AccessAction;
import jalnoren.pki.api.audit.AccessContext;
import jalnoren.pki.api.audit.AccessDecision;
import jalnoren.pki.api.audit.AttributeAccessController;
import jalnoren.pki.api.audit.AttributeGovernanceService;
import jalnoren.pki.api.audit.AuditEvent;
import jalnoren.pki.api.audit.AuditService;

/**
 * Deterministic, policy-driven governance service for attribute operations.
 *
 * <p>
 * Security:
 * </p>
 * <ul>
 * <li>Default-deny: when policy is missing, denied, or
 * evaluation fails, access is denied (ALLOW only on explicit allow).</li>
 * <li>Auditing: sensitive operations SHOULD be audited according to the
 * attribute's policy flags; this class emits audit events only when configured
 * (auditOnAllow / auditOnDeny).</li>
 * <li>No secret leakage: audit metadata MUST NOT include attribute values;
 * only ids and purpose/principal summaries are recorded.</li>
 * </ul>
 */
public final class DefaultAttributeGovernanceService implements AttributeGovernanceService {

	private static final Logger LOGGER = Logger.getLogger(DefaultAttributeGovernanceService.class.getName());
	private static final String CATEGORY = "ATTRIBUTE_GOVERNANCE";

	private final AttributeAccessController accessController;
	private final AuditService auditService;
	private final Clock clock;

	/**
	 * Creates a new governance service.
	 *
	 * @param accessController policy decision engine (default-deny semantics
	 *                         recommended); must not be {@code null}
	 * @param auditService     audit sink for recording sensitive actions; must not be {@code null}
	 * @param clock            clock used to timestamp audit events; must not be {@code null}
	 * @throws IllegalArgumentException if any argument is {@code null}
	 */
	public DefaultAttributeGovernanceService(final AttributeAccessController accessController,
			final AuditService auditService, final Clock clock) {
		if (accessController == null) {
			throw new IllegalArgumentException("accessController must not be null");
		}
		if (auditService == null) {
			throw new IllegalArgumentException("auditService must not be null");
		}
		if (clock == null) {
			throw new IllegalArgumentException("clock must not be null");
		}
		this.accessController = accessController;
		this.auditService = auditService;
		this.clock = clock;
		LOGGER.log(Level.INFO, "DefaultAttributeGovernanceService initialized.");
	}

	@Override
	public Optional<AttributeValue> read(final AttributeCatalogue catalogue, final AttributeSet set,
			final AttributeId id, final AccessContext context) {
		// These throw NullPointerException, unlike the constructor, which throws
		// IllegalArgumentException for null arguments.
		Objects.requireNonNull(catalogue, "catalogue");
		Objects.requireNonNull(set, "set");
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(context, "context");

		final Optional<AttributeDefinition> defOpt = catalogue.find(id);
		// With no definition there is no policy, so READ is denied, and shouldAudit always audits
		// this case.
		if (defOpt.isEmpty()) {
			LOGGER.log(Level.FINE, "Attribute not found in catalogue; denying READ.");
			auditIfConfigured(null, id, AccessAction.READ, context, AccessDecision.DENY);
			return Optional.empty();
		}

		final AttributeDefinition definition = defOpt.get();
		final AccessDecision decision = decideSafely(definition, AccessAction.READ, context);
		// The audit runs before the decision is acted on, so both outcomes are recorded when the
		// policy flags ask. Only ids, principal and purpose go into the record, never the value.
		auditIfConfigured(definition, id, AccessAction.READ, context, decision);

		if (decision != AccessDecision.ALLOW) {
			return Optional.empty();
		}

		// An allowed read of an absent attribute also returns empty, so the caller cannot tell it
		// from a denial.
		return set.get(id);
	}

	@Override
	public AttributeSet write(final AttributeCatalogue catalogue, final AttributeSet set, final AttributeId id,
			final AttributeValue value, final AccessContext context) {
		Objects.requireNonNull(catalogue, "catalogue");
		Objects.requireNonNull(set, "set");
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(value, "value");
		Objects.requireNonNull(context, "context");

		final Optional<AttributeDefinition> defOpt = catalogue.find(id);
		if (defOpt.isEmpty()) {
			LOGGER.log(Level.FINE, "Attribute not found in catalogue; denying WRITE.");
			auditIfConfigured(null, id, AccessAction.WRITE, context, AccessDecision.DENY);
			// A denied write returns the same set instance. An allowed write always builds a new
			// set, so identity shows the outcome.
			return set;
		}

		final AttributeDefinition definition = defOpt.get();
		final AccessDecision decision = decideSafely(definition, AccessAction.WRITE, context);
		auditIfConfigured(definition, id, AccessAction.WRITE, context, decision);

		if (decision != AccessDecision.ALLOW) {
			return set;
		}

		// Single-value replacement semantics (deterministic).
		return AttributeSetCopies.withSingleValue(set, id, value);
	}

	@Override
	public Optional<AttributeValue> export(final AttributeCatalogue catalogue, final AttributeSet set,
			final AttributeId id, final AccessContext context) {
		Objects.requireNonNull(catalogue, "catalogue");
		Objects.requireNonNull(set, "set");
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(context, "context");

		final Optional<AttributeDefinition> defOpt = catalogue.find(id);
		if (defOpt.isEmpty()) {
			LOGGER.log(Level.FINE, "Attribute not found in catalogue; denying EXPORT.");
			auditIfConfigured(null, id, AccessAction.EXPORT, context, AccessDecision.DENY);
			return Optional.empty();
		}

		final AttributeDefinition definition = defOpt.get();
		// Not final, because the export-target check below may downgrade ALLOW to DENY.
		AccessDecision decision = decideSafely(definition, AccessAction.EXPORT, context);

		// Export-specific hardening: restrict by export targets, even if controller
		// otherwise allows.
		if (decision == AccessDecision.ALLOW) {
			final AttributeAccessPolicy policy = definition.accessPolicy();
			// Checked only after the controller allows. The audit below records the final,
			// possibly downgraded, decision.
			if (!isExportTargetAllowed(policy, context)) {
				decision = AccessDecision.DENY;
			}
		}

		auditIfConfigured(definition, id, AccessAction.EXPORT, context, decision);

		if (decision != AccessDecision.ALLOW) {
			return Optional.empty();
		}

		final Optional<AttributeValue> source = set.get(id);
		if (source.isEmpty()) {
			return Optional.empty();
		}

		// Only PUBLIC sensitivity passes the stored value through. Every other level is replaced
		// by a placeholder.
		return Optional.of(redactForExport(definition.sensitivity(), source.get()));
	}

	@Override
	public AttributeSet derive(final AttributeCatalogue catalogue, final AttributeSet set, final AttributeId id,
			final AccessContext context) {
		Objects.requireNonNull(catalogue, "catalogue");
		Objects.requireNonNull(set, "set");
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(context, "context");

		final Optional<AttributeDefinition> defOpt = catalogue.find(id);
		if (defOpt.isEmpty()) {
			LOGGER.log(Level.FINE, "Attribute not found in catalogue; denying DERIVE.");
			auditIfConfigured(null, id, AccessAction.DERIVE, context, AccessDecision.DENY);
			return set;
		}

		final AttributeDefinition definition = defOpt.get();
		final AccessDecision decision = decideSafely(definition, AccessAction.DERIVE, context);
		auditIfConfigured(definition, id, AccessAction.DERIVE, context, decision);

		if (decision != AccessDecision.ALLOW) {
			return set;
		}

		// Default derive behavior: create a minimal derived value only if absent.
		final Optional<AttributeValue> existing = set.get(id);
		// Derive never overwrites. An existing value leaves the input set returned unchanged.
		if (existing.isPresent()) {
			return set;
		}

		// For an id whose value is "x", the derived value is the string "derived:x".
		final AttributeValue derived = new AttributeValue.StringValue("derived:" + id.value());
		return AttributeSetCopies.withSingleValue(set, id, derived);
	}

	/* ============================ internal helpers ============================ */

	private AccessDecision decideSafely(final AttributeDefinition definition, final AccessAction action,
			final AccessContext context) {
		// Only RuntimeException is caught, so Errors still propagate. A failing controller becomes
		// DENY, and that DENY is audited according to auditOnDeny.
		try {
			return accessController.decide(definition, action, context);
		} catch (final RuntimeException ex) {
			LOGGER.log(Level.SEVERE, "Access controller failed; defaulting to DENY.", ex);
			return AccessDecision.DENY;
		}
	}

	private void auditIfConfigured(final AttributeDefinition definitionOrNull, final AttributeId id,
			final AccessAction action, final AccessContext context, final AccessDecision decision) {
		if (!shouldAudit(definitionOrNull, decision)) {
			return;
		}

		// The injected clock supplies the timestamp, so a fixed clock gives repeatable events.
		final Instant now = clock.instant();

		final Map<String, String> details = new HashMap<>();
		details.put("attributeId", id.value());
		details.put("decision", decision.name());
		details.put("principalType", context.principal().type());
		details.put("principalName", context.principal().name());
		details.put("purpose", context.purpose().value());
		// A null definition means a catalogue miss, so sensitivity is recorded as "UNKNOWN".
		details.put("sensitivity",
				(definitionOrNull == null) ? "UNKNOWN" : definitionOrNull.sensitivity().name());

		// Map.copyOf rejects null values, so a null principal type, name or purpose value makes
		// this throw NullPointerException.
		final AuditEvent event = new AuditEvent(now, CATEGORY, action.name(), context.principal(), context.purpose(),
				context.objectId(), context.formatId(), Map.copyOf(details));

		auditService.record(event);
	}

	private static boolean shouldAudit(final AttributeDefinition definitionOrNull, final AccessDecision decision) {
		if (definitionOrNull == null) {
			// Missing policy is security-sensitive (default-deny context); audit
			// unconditionally.
			return true;
		}
		final AttributeAccessPolicy policy = definitionOrNull.accessPolicy();
		if (decision == AccessDecision.ALLOW) {
			// Allow and deny are audited independently. With both flags off, nothing is recorded
			// for a defined attribute.
			return policy.auditOnAllow();
		}
		return policy.auditOnDeny();
	}

	private static boolean isExportTargetAllowed(final AttributeAccessPolicy policy, final AccessContext context) {
		// No configured targets means export is forbidden, even if the controller allowed it.
		if (policy.exportTargets().isEmpty()) {
			return false; // default-deny: no configured targets => export forbidden
		}
		// Heuristic: treat purpose string as export target identifier if it matches
		// one of the allowed enum names.
		final String purpose = context.purpose().value().trim().toUpperCase(Locale.ROOT);
		for (final AttributeExportTarget target : policy.exportTargets()) {
			if (target.name().equalsIgnoreCase(purpose)) {
				return true;
			}
		}
		return false;
	}

	private static AttributeValue redactForExport(final AttributeSensitivity sensitivity,
			final AttributeValue original) {
		// Placeholders keep the value's type, so a redacted value cannot be told from a real
		// false, 0, epoch or single zero byte.
		if (sensitivity == AttributeSensitivity.PUBLIC) {
			return original;
		}
		// Fail-closed: sensitive values are never exported in cleartext.
		// Each known value type collapses to a deterministic placeholder of the same type.
		if (original instanceof AttributeValue.StringValue) {
			return new AttributeValue.StringValue("[REDACTED]");
		}
		if (original instanceof AttributeValue.BooleanValue) {
			return new AttributeValue.BooleanValue(false);
		}
		if (original instanceof AttributeValue.IntegerValue) {
			return new AttributeValue.IntegerValue(0L);
		}
		if (original instanceof AttributeValue.InstantValue) {
			return new AttributeValue.InstantValue(Instant.EPOCH);
		}
		if (original instanceof AttributeValue.BytesValue) {
			return new AttributeValue.BytesValue(new byte[1]);
		}
		// Unknown value type: also collapse to string placeholder.
		return new AttributeValue.StringValue("[REDACTED]");
	}

	/* ============================ minimal set copy helper ============================ */

	static final class AttributeSetCopies {
		private AttributeSetCopies() {
		}

		/**
		 * Returns a new {@link AttributeSet} where {@code id} is set exactly once to {@code value}.
		 *
		 * @param input source attribute set; must not be {@code null}
		 * @param id identifier to replace; must not be {@code null}
		 * @param value new value for the identifier; must not be {@code null}
		 * @return a new attribute set instance; never {@code null}
		 */
		static AttributeSet withSingleValue(final AttributeSet input, final AttributeId id, final AttributeValue value) {
			// Every other id keeps all its values. The target id becomes a one-element list, which
			// drops any extra values it had.
			final Map<AttributeId, List<AttributeValue>> buffer = new HashMap<>();
			for (final AttributeId existing : input.ids()) {
				final List<AttributeValue> values = input.getAll(existing);
				// List.copyOf rejects null elements, so a source set returning nulls fails here.
				buffer.put(existing, List.copyOf(values));
			}
			buffer.put(id, List.of(value));
			// The result is immutable. Map.copyOf does not preserve any iteration order.
			return new MapBackedAttributeSet(Map.copyOf(buffer));
		}
	}

	/**
	 * Read-only view over a map of value lists. get returns the first value, getAll returns all of
	 * them.
	 */
	static final class MapBackedAttributeSet implements AttributeSet {
		private final Map<AttributeId, List<AttributeValue>> values;

		MapBackedAttributeSet(final Map<AttributeId, List<AttributeValue>> values) {
			this.values = Objects.requireNonNull(values, "values");
		}

		@Override
		public Set<AttributeId> ids() {
			return values.keySet();
		}

		@Override
		public Optional<AttributeValue> get(final AttributeId id) {
			Objects.requireNonNull(id, "id");
			final List<AttributeValue> list = values.get(id);
			// A key mapped to an empty list counts as absent.
			if (list == null || list.isEmpty()) {
				return Optional.empty();
			}
			return Optional.of(list.get(0));
		}

		@Override
		public List<AttributeValue> getAll(final AttributeId id) {
			Objects.requireNonNull(id, "id");
			final List<AttributeValue> list = values.get(id);
			if (list == null) {
				return List.of();
			}
			return List.copyOf(list);
		}
	}
}
