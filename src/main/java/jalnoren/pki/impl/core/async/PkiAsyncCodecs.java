package jalnoren.pki.impl.core.async;

import java.util.Base64;
import java.util.Objects;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.util.async.codec.IdCodec;
import jalnoren.pki.util.async.codec.ResultCodec;

/**
 * PKI-specific codecs for {@link jalnoren.pki.util.async.impl.DurableAsyncBus}.
 *
 * <p>The durable async bus defines its own string encodings for ids and (optionally) results.
 * Since the bus generics are pinned to PKI types via {@link jalnoren.pki.api.PkiId},
 * {@link jalnoren.pki.api.audit.Principal} and {@link jalnoren.pki.api.EncodedObject},
 * the bus requires codec instances that can encode/decode exactly these types.</p>
 */
public final class PkiAsyncCodecs {

  /** Holder only. */
  private PkiAsyncCodecs() {
  }

  /**
   * Codec for {@link PkiId}.
   *
   * <p>Encoding is the operation identifier string itself, treated as opaque here.</p>
   */
  public static final class PkiIdCodec implements IdCodec<PkiId> {

    @Override
    public String encode(PkiId value) {
      Objects.requireNonNull(value, "value");
      // Written verbatim. PkiSigningBus hands only normalized base ids to the bus, so a '#'
      // display suffix does not reach this codec from there.
      return value.value();
    }

    @Override
    public PkiId decode(String token) {
      if (token == null || token.isBlank()) {
        throw new IllegalArgumentException("token must not be null/blank");
      }
      return new PkiId(token);
    }
  }

  /**
   * Codec for {@link Principal}.
   *
   * <p>Encoding is {@code <type>:<name>}; decoding splits at the first colon.</p>
   */
  public static final class PrincipalCodec implements IdCodec<Principal> {

    @Override
    public String encode(Principal value) {
      Objects.requireNonNull(value, "value");
      // There is no escaping. Since decode splits at the first colon, the token round-trips only
      // when the type has no colon and neither part is empty.
      return value.type() + ":" + value.name();
    }

    @Override
    public Principal decode(String token) {
      if (token == null || token.isBlank()) {
        throw new IllegalArgumentException("token must not be null/blank");
      }
      // A name may contain colons: USER:a:b decodes to type USER and name a:b. A leading or
      // trailing colon is rejected.
      final int idx = token.indexOf(':');
      if (idx <= 0 || idx == token.length() - 1) {
        throw new IllegalArgumentException("Invalid Principal token");
      }
      final String type = token.substring(0, idx);
      final String name = token.substring(idx + 1);
      return new Principal(type, name);
    }
  }

  /**
   * Codec for {@link String} ids.
   */
  public static final class StringIdCodec implements IdCodec<String> {

    @Override
    public String encode(String value) {
      if (value == null || value.isBlank()) {
        throw new IllegalArgumentException("value must not be null/blank");
      }
      return value;
    }

    @Override
    public String decode(String token) {
      if (token == null || token.isBlank()) {
        throw new IllegalArgumentException("token must not be null/blank");
      }
      return token;
    }
  }

  /**
   * Persisted result codec for {@link EncodedObject}.
   *
   * <p>The bus persists successful results as strings. This codec encodes the object as
   * {@code <ENCODING>:<base64url(no-padding)>}.</p>
   */
  public static final class EncodedObjectResultCodec implements ResultCodec<EncodedObject> {

    /** Whether results are persisted. */
    private final boolean persists;

    /**
     * Creates a codec.
     *
     * @param persists Whether successful results should be persisted.
     */
    public EncodedObjectResultCodec(boolean persists) {
      this.persists = persists;
    }

    @Override
    public boolean persistsResults() {
      return persists;
    }

    @Override
    public String encode(EncodedObject value) {
      Objects.requireNonNull(value, "value");
      // The URL-safe alphabet contains no colon, so the first colon in the token is always the
      // separator after the encoding name.
      final String b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(value.bytes());
      return value.encoding().name() + ":" + b64;
    }

    @Override
    public EncodedObject decode(String token) {
      if (token == null || token.isBlank()) {
        throw new IllegalArgumentException("token must not be null/blank");
      }
      final int idx = token.indexOf(':');
      if (idx <= 0 || idx == token.length() - 1) {
        throw new IllegalArgumentException("Invalid EncodedObject token");
      }
      // Encoding.valueOf needs the exact constant name and throws IllegalArgumentException for an
      // unknown one. Renaming a constant therefore makes stored results undecodable.
      final Encoding enc = Encoding.valueOf(token.substring(0, idx));
      // The URL decoder also accepts padded input, although encode never writes padding.
      final byte[] bytes = Base64.getUrlDecoder().decode(token.substring(idx + 1));
      return new EncodedObject(enc, bytes);
    }
  }
}
