/*
 * Sealed carrier for attribute values with exactly five record variants, so a switch over them can
 * be exhaustive. Each variant rejects null, and the bytes variant also rejects empty input.
 */
package jalnoren.pki.api.attr;

import java.time.Instant;

/**
 * Typed value carrier.
 *
 * <p>The encoding from/to X.509 (critical/non-critical, wrappers) is handled by codecs, not by the model.</p>
 */
public sealed interface AttributeValue permits
    AttributeValue.StringValue,
    AttributeValue.BooleanValue,
    AttributeValue.IntegerValue,
    AttributeValue.InstantValue,
    AttributeValue.BytesValue {

  record StringValue(String value) implements AttributeValue {
    public StringValue {
      // An empty string is accepted here; only null is refused.
      if (value == null) {
        throw new IllegalArgumentException("value must not be null");
      }
    }
  }

  /**
   * Primitive components cannot be null, so these variants need no check.
   */
  record BooleanValue(boolean value) implements AttributeValue {
  }

  record IntegerValue(long value) implements AttributeValue {
  }

  record InstantValue(Instant value) implements AttributeValue {
    public InstantValue {
      if (value == null) {
        throw new IllegalArgumentException("value must not be null");
      }
    }
  }

  record BytesValue(byte[] value) implements AttributeValue {
    /**
     * Written as a full canonical constructor, which assigns the field itself. The caller's array
     * is stored without copying, and record equality compares that array by reference.
     */
    public BytesValue(byte[] value) {
      if (value == null || value.length == 0) {
        throw new IllegalArgumentException("value must not be null/empty");
      }
      this.value = value;
    }

  }
}
