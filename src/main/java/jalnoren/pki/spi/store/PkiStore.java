package jalnoren.pki.spi.store;

import java.util.List;
import java.util.Optional;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.ca.CaRecord;
import jalnoren.pki.api.credential.Credential;
import jalnoren.pki.api.orch.WorkflowStateRecord;
import jalnoren.pki.api.policy.PolicyTrace;
import jalnoren.pki.api.profile.CertificateProfile;
import jalnoren.pki.api.publication.PublicationRecord;
import jalnoren.pki.api.request.ParsedCertificationRequest;
import jalnoren.pki.api.revocation.RevokedRecord;
import jalnoren.pki.api.status.StatusObject;

/**
 * Provider-configurable storage SPI for PKI runtime state.
 */
public interface PkiStore {

    /**
     * Stores a CA record. The interface declares no removal for CA records; workflow state is the
     * only record type here with a delete.
     */
    void putCa(CaRecord ca);
    /**
     * Returns the CA record for the given id. Absence is reported as an empty Optional.
     */
    Optional<CaRecord> getCa(PkiId caId);
    /**
     * Lists all stored CA records. When no CA is stored, the result is an empty list.
     */
    List<CaRecord> listCas();

    // Credentials --------------------------------------------------------------------------------------------------

    /** Stores a credential. */
    void putCredential(Credential credential);

    /** Returns a credential by id, if present. */
    Optional<Credential> getCredential(PkiId credentialId);

    // Requests -----------------------------------------------------------------------------------------------------

    /** Stores a parsed request snapshot. */
    void putRequest(ParsedCertificationRequest req);

    /** Returns the parsed request snapshot, if present. */
    Optional<ParsedCertificationRequest> getRequest(PkiId requestId);

    // Revocation ---------------------------------------------------------------------------------------------------

    /** Stores a revocation record. */
    void putRevocation(RevokedRecord record);

    /** Returns the revocation record for a credential, if present. */
    Optional<RevokedRecord> getRevocation(PkiId credentialId);

    /** Returns all revocation records. */
    List<RevokedRecord> listRevocations();

    // Status objects -------------------------------------------------------------------------------------------------

    /** Stores a status object. */
    void putStatusObject(StatusObject statusObject);

    /** Returns a status object, if present. */
    Optional<StatusObject> getStatusObject(PkiId statusObjectId);

    /** Lists status objects issued by a CA. */
    List<StatusObject> listStatusObjects(PkiId issuerCaId);

    // Publication records ------------------------------------------------------------------------------------------

    /** Stores a publication record. */
    void putPublicationRecord(PublicationRecord record);

    /** Lists publication records. */
    List<PublicationRecord> listPublicationRecords();

    // Profiles -----------------------------------------------------------------------------------------------------

    /** Stores a profile. */
    void putProfile(CertificateProfile profile);

    /** Returns a stored profile by name, if present. */
    Optional<CertificateProfile> getProfile(String profileName);

    /** Lists stored profiles. */
    List<CertificateProfile> listProfiles();

    // Policy trace --------------------------------------------------------------------------------------------------

    /** Stores a policy trace. */
    void putPolicyTrace(PolicyTrace trace);

    /** Returns a policy trace, if present. */
    Optional<PolicyTrace> getPolicyTrace(PkiId decisionId);

    // Workflow state ----------------------------------------------------------------------------------------------------

    /** Stores or updates a workflow state record. */
    void putWorkflowState(WorkflowStateRecord state);

    /** Returns the workflow state by id, if present. */
    Optional<WorkflowStateRecord> getWorkflowState(PkiId workflowId);

    /** Deletes a workflow state by id. */
    void deleteWorkflowState(PkiId workflowId);

    /** Lists workflow states. */
    List<WorkflowStateRecord> listWorkflowStates();
}
