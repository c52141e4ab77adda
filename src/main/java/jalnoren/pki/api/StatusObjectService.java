package jalnoren.pki.api;

import java.util.List;
import java.util.Optional;

import jalnoren.pki.api.status.StatusObject;
import jalnoren.pki.api.status.StatusObjectGenerateCommand;
import jalnoren.pki.api.status.StatusObjectQuery;
import jalnoren.pki.api.status.StatusObjectType;

/**
 * Generates and serves status objects (CRLs, OCSP responses, and related artifacts) as persisted entities.
 */
public interface StatusObjectService {

  StatusObject generate(StatusObjectGenerateCommand command);

  /**
   * Keyed by CA and type, so each CA has one latest object per type; empty if none exists.
   */
  Optional<StatusObject> getLatest(PkiId caId, StatusObjectType type);

  List<StatusObject> list(StatusObjectQuery query);
}
