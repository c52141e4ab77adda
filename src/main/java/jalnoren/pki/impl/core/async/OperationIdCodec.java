package jalnoren.pki.impl.core.async;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Objects;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.Principal;

/**
 * Canonical operation-id scheme for PKI async workflows.
 *
 * <p>Canonical base:
 * {@code op:v1:sha256:<ownerFpHex>:<clientOpIdFpHex>}.</p>
 *
 * <p>Display form may append a human-readable, truncated owner marker:
 * {@code <base>#o=<ownerType>:<ownerName>}.</p>
 */
public final class OperationIdCodec {
  /** Scheme prefix / version marker. */
  private static final String PREFIX = "op:v1:sha256:";

  /** Utility holder. */
  private OperationIdCodec() {
  }

  /**
   * Creates the canonical base operationId from client operationId and owner principal.
   *
   * @param clientOpId Client-provided logical operation id.
   * @param owner      Token owner.
   * @return Canonical base operation id.
   */
  public static PkiId toCanonicalBase(PkiId clientOpId, Principal owner) {
    Objects.requireNonNull(clientOpId, "clientOpId");
    Objects.requireNonNull(owner, "owner");

    // A newline separates type and name before hashing, so the pair (ab, c) and the pair (a, bc)
    // give different owner fingerprints.
    final String ownerToken = owner.type() + "\n" + owner.name();
    final String ownerHex = sha256Hex(ownerToken.getBytes(StandardCharsets.UTF_8));
    // Both parts are hashed, so the base always has 142 characters: 13 for the prefix, 64 hex for
    // each digest and one colon. Hex output never contains '#', which keeps the display separator
    // unambiguous.
    final String clientHex = sha256Hex(clientOpId.value().getBytes(StandardCharsets.UTF_8));

    final String base = PREFIX + ownerHex + ":" + clientHex;
    return new PkiId(base);
  }

  /**
   * Creates a display operationId from canonical base by appending truncated owner marker.
   *
   * <p>The truncation length is configurable and not semantically meaningful.</p>
   *
   * @param canonicalBase         Canonical base operation id.
   * @param owner                 Token owner (used to derive a readable owner part).
   * @param displaySuffixMaxLen   Maximum length for the displayed owner suffix.
   * @return Display operationId containing {@code #o=<ownerType>:<ownerName>}, truncated.
   */
  public static PkiId toDisplay(PkiId canonicalBase, Principal owner, int displaySuffixMaxLen) {
    Objects.requireNonNull(canonicalBase, "canonicalBase");
    Objects.requireNonNull(owner, "owner");
    if (displaySuffixMaxLen <= 0) {
      throw new IllegalArgumentException("displaySuffixMaxLen must be positive");
    }

    final String base = canonicalBase.value();
    final String readable = owner.type() + ":" + owner.name();
    String suffix = "o=" + readable;
    // The limit covers the "o=" marker too: with a limit of 10, owner USER:alice yields
    // "o=USER:ali". The base is never truncated.
    if (suffix.length() > displaySuffixMaxLen) {
      suffix = suffix.substring(0, displaySuffixMaxLen);
    }
    return new PkiId(base + "#" + suffix);
  }

  /**
   * Computes SHA-256 as lowercase hex.
   *
   * @param data Input bytes.
   * @return Lowercase hexadecimal SHA-256.
   */
  private static String sha256Hex(byte[] data) {
    try {
      final MessageDigest md = MessageDigest.getInstance("SHA-256");
      // HexFormat.of() formats lowercase, giving 64 characters for the 32-byte digest.
      return HexFormat.of().formatHex(md.digest(data));
    } catch (Exception ex) {
      throw new IllegalStateException("SHA-256 not available", ex);
    }
  }
}
