package jalnoren.pki.api.attr;

import java.util.List;
import java.util.Optional;

/**
 * Global catalog of attribute definitions supported by the platform.
 */
public interface AttributeCatalogue {

  /**
   * Empty when the id has no definition in the catalogue.
   */
  Optional<AttributeDefinition> find(AttributeId id);

  List<AttributeDefinition> listAll();
}
