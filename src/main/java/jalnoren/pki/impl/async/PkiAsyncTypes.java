package jalnoren.pki.impl.async;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.Principal;

/**
 * Type anchors and aliases for PKI asynchronous orchestration.
 *
 * <p>The placeholder types stabilize the generic parameters used with {@link jalnoren.pki.util.async.AsyncBus} and must not
 * be interpreted as cryptographic constructs.</p>
 *
 */
public final class PkiAsyncTypes {

	/**
	 * Throwing here also blocks instantiation through reflection. The class only holds nested
	 * types and static helpers.
	 */
	private PkiAsyncTypes() {
		throw new AssertionError("No instances.");
	}

	/**
	 * Placeholder type used to anchor asynchronous operation identifiers.
	 *
	 * <p>The type is intentionally empty and must not be used as a domain model.</p>
	 */
	public static final class OpId {
		/**
		 * The private constructor means no instance exists. The type is usable only as a
		 * compile-time marker.
		 */
		private OpId() {
		}
	}

	/**
	 * Placeholder type used to anchor asynchronous owners.
	 *
	 * <p>The type is intentionally empty and must not be used as a domain model.</p>
	 */
	public static final class Owner {
		private Owner() {
		}
	}

	/**
	 * Placeholder type used to anchor asynchronous endpoints.
	 *
	 * <p>The type is intentionally empty and must not be used as a domain model.</p>
	 */
	public static final class EndpointId {
		private EndpointId() {
		}
	}

	/**
	 * Placeholder type used to anchor asynchronous operation results.
	 *
	 * <p>The type is intentionally empty and must not be used as a domain model.</p>
	 */
	public static final class Result {
		private Result() {
		}
	}

	/**
	 * Returns the runtime class token for operation identifiers.
	 *
	 * @return runtime class token for {@link PkiId}
	 */
	public static Class<PkiId> opIdType() {
		// The operation id type is PkiId, matching the first type parameter of the bus built by
		// FileBackedAsyncBusProvider and the PkiCodecs.PKI_ID codec.
		return PkiId.class;
	}

	/**
	 * Returns the runtime class token for owners.
	 *
	 * @return runtime class token for {@link Principal}
	 */
	public static Class<Principal> ownerType() {
		// The owner type is Principal, matching the second type parameter and PkiCodecs.PRINCIPAL.
		return Principal.class;
	}
}
