/*
 * Documentation record for an attribute. The description must contain text, while notes, examples,
 * tags and extra need only be non-null.
 */
package jalnoren.pki.api.attr;

import java.util.List;
import java.util.Map;

/**
 * Human documentation attached to an attribute definition.
 */
public record AttributeMeta(
    String description,
    List<String> notes,
    List<String> examples,
    List<String> tags,
    Map<String, String> extra
) {

  public AttributeMeta {
    if (description == null || description.isBlank()) {
      throw new IllegalArgumentException("description must not be null/blank");
    }
    // Empty collections pass these checks, and elements or map entries are never inspected, so
    // null or blank items are accepted.
    if (notes == null) {
      throw new IllegalArgumentException("notes must not be null");
    }
    if (examples == null) {
      throw new IllegalArgumentException("examples must not be null");
    }
    if (tags == null) {
      throw new IllegalArgumentException("tags must not be null");
    }
    if (extra == null) {
      throw new IllegalArgumentException("extra must not be null");
    }
  }
}
