package jalnoren.pki.api.attr;

/**
 * Defines a first-class attribute (id, type, sensitivity, access policy, and documentation contract).
 *
 * @param id          stable attribute identifier
 * @param displayName short UI label
 * @param valueType declared value type
 * @param multiValued whether multiple values are allowed
 * @param sensitivity e.g. PUBLIC/SENSITIVE/SECRET
 * @param stability stability level (STABLE/EXPERIMENTAL/DEPRECATED)
 * @param accessPolicy audit behaviour and where it may be exported
 * @param meta human documentation contract
 */
public record AttributeDefinition(
    AttributeId id,
    String displayName,
    AttributeValueType valueType,
    boolean multiValued,
    AttributeSensitivity sensitivity,
    AttributeStability stability,
    AttributeAccessPolicy accessPolicy,
    AttributeMeta meta
) {

  /**
   * multiValued is a primitive and needs no check; every reference field must be non-null.
   */
  public AttributeDefinition {
    if (id == null) {
      throw new IllegalArgumentException("id must not be null");
    }
    if (displayName == null || displayName.isBlank()) {
      throw new IllegalArgumentException("displayName must not be null/blank");
    }
    // These five are checked together, so the message does not say which one was null.
    if (valueType == null || sensitivity == null || stability == null || accessPolicy == null || meta == null) {
      throw new IllegalArgumentException("non-null fields must not be null");
    }
  }
}
