/*
 * Declares revoke, hold and unhold, each of which returns the resulting RevokedRecord. get is
 * keyed by credential ID and returns an empty Optional when there is no record.
 */
package jalnoren.pki.api;

import java.util.List;
import java.util.Optional;

import jalnoren.pki.api.revocation.HoldCommand;
import jalnoren.pki.api.revocation.RevocationQuery;
import jalnoren.pki.api.revocation.RevokeCommand;
import jalnoren.pki.api.revocation.RevokedRecord;
import jalnoren.pki.api.revocation.UnholdCommand;

/**
 * Revocation operations for end-entities and CAs (including compromise scenarios).
 */
public interface RevocationService {

  RevokedRecord revoke(RevokeCommand command);

  RevokedRecord hold(HoldCommand command);

  RevokedRecord unhold(UnholdCommand command);

  Optional<RevokedRecord> get(PkiId credentialId);

  List<RevokedRecord> search(RevocationQuery query);
}
