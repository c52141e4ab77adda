package jalnoren.pki.impl.async;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.util.async.codec.IdCodec;

/**
 * Standard codecs for PKI-internal asynchronous orchestration.
 *
 * <p>The codecs translate PKI value types into deterministic tokens for the generic async core and must not perform
 * cryptographic operations.</p>
 *
 */
public final class PkiCodecs {

	/**
	 * Throwing here also blocks instantiation through reflection. Only the static codec constants
	 * are meant to be used.
	 */
	private PkiCodecs() {
		throw new AssertionError("No instances.");
	}

	/**
	 * Codec for {@link PkiId} values.
	 *
	 * <p>The codec maps the identifier to its string value and must not be interpreted as a structured encoding.</p>
	 */
	public static final IdCodec<PkiId> PKI_ID = new IdCodec<>() {
		/**
		 * Encodes a PKI identifier to a token.
		 *
		 * @param value identifier
		 * @return token value
		 */
		@Override
		public String encode(PkiId value) {
			if(value == null)
				throw new IllegalArgumentException("value must not be null");
			return value.value();
		}

		/**
		 * Decodes a token into a PKI identifier.
		 *
		 * @param token token value
		 * @return identifier
		 */
		@Override
		public PkiId decode(String token) {
			// The token is handed to PkiId unchanged, so encode followed by decode yields an
			// identifier with the same value.
			return new PkiId(token);
		}
	};

	/**
	 * Codec for {@link Principal} values.
	 *
	 * <p>The codec uses a deterministic <code>type:name</code> representation and must not be interpreted as a general URI scheme.</p>
	 */
	public static final IdCodec<Principal> PRINCIPAL = new IdCodec<>() {
		/**
		 * Encodes a principal to a token.
		 *
		 * @param value principal
		 * @return token value
		 */
		@Override
		public String encode(Principal value) {
			if(value == null)
				throw new IllegalArgumentException("value must not be null");
			// Example: type "user" and name "alice" become "user:alice".
			return value.type() + ":" + value.name();
		}

		/**
		 * Decodes a token into a principal.
		 *
		 * @param token token value
		 * @return principal
		 */
		@Override
		public Principal decode(String token) {
			// The split is at the first ':', so the type never contains one while the name may.
			// For example, "user:a:b" becomes type "user" and name "a:b". A null token throws
			// NullPointerException here.
			int idx = token.indexOf(':');
			// idx <= 0 rejects both a missing colon (-1) and an empty type. The upper bound
			// rejects an empty name, as in "user:".
			if((idx <= 0) || (idx >= token.length() - 1))
				throw new IllegalArgumentException("Invalid principal token.");
			String type = token.substring(0, idx);
			String name = token.substring(idx + 1);
			return new Principal(type, name);
		}
	};

	/**
	 * Codec for {@link String} values.
	 *
	 * <p>The codec validates non-blank tokens and must not be interpreted as a generic serialization mechanism.</p>
	 */
	public static final IdCodec<String> STRING = new IdCodec<>() {
		/**
		 * Encodes a string token.
		 *
		 * @param value string
		 * @return token value
		 */
		@Override
		public String encode(String value) {
			// Blank values are refused on encode and again on decode, so a blank endpoint token
			// can neither be written nor read back.
			if((value == null) || value.isBlank())
				throw new IllegalArgumentException("value must not be null/blank");
			return value;
		}

		/**
		 * Decodes a token into a string.
		 *
		 * @param token token value
		 * @return string
		 */
		@Override
		public String decode(String token) {
			if((token == null) || token.isBlank())
				throw new IllegalArgumentException("token must not be null/blank");
			return token;
		}
	};
}
