/*
 * Declares the CA lifecycle operations: creating or importing a root, creating an intermediate and
 * issuing its certificate, certificate rollover, key rotation, state changes and lookups. The
 * create, import, rollover and rotation calls each return a PkiId. getCa and setCaState take a
 * CA's PkiId as their key.
 */
package jalnoren.pki.api;

import java.util.List;

import jalnoren.pki.api.ca.CaCreateCommand;
import jalnoren.pki.api.ca.CaImportCommand;
import jalnoren.pki.api.ca.CaKeyRotationCommand;
import jalnoren.pki.api.ca.CaQuery;
import jalnoren.pki.api.ca.CaRecord;
import jalnoren.pki.api.ca.CaRolloverCommand;
import jalnoren.pki.api.ca.CaState;
import jalnoren.pki.api.ca.IntermediateCertIssueCommand;
import jalnoren.pki.api.ca.IntermediateCreateCommand;
import jalnoren.pki.api.credential.Credential;

/**
 * Manages CA lifecycle: creation, imports, rollover, activation/deactivation, and state transitions.
 */
public interface CaService {

  PkiId createRoot(CaCreateCommand command);

  PkiId importRoot(CaImportCommand command);

  PkiId createIntermediate(IntermediateCreateCommand command);

  Credential issueIntermediateCertificate(IntermediateCertIssueCommand command);

  /**
   * Starts a controlled rollover (new CA cert for same CA key/subject).
   */
  PkiId rolloverCaCertificate(CaRolloverCommand command);

  PkiId rotateCaKey(CaKeyRotationCommand command);

  /**
   * The reason string travels with the new state, so a caller must supply one for every
   * transition.
   */
  void setCaState(PkiId caId, CaState state, String reason);

  CaRecord getCa(PkiId caId);

  List<CaRecord> listCas(CaQuery query);
}
