package jalnoren.pki.api.attr;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Immutable attribute container independent of X.509 extension encoding.
 */
public interface AttributeSet {

  Set<AttributeId> ids();

  /**
   * get yields a single value; getAll returns every value of a multi-valued attribute.
   */
  Optional<AttributeValue> get(AttributeId id);

  List<AttributeValue> getAll(AttributeId id);
}
