package jalnoren.pki.api;

import jalnoren.pki.api.revocation.RevokedRecord;
import jalnoren.pki.api.transfer.ExportArtifact;
import jalnoren.pki.api.transfer.ExportFormat;
import jalnoren.pki.api.transfer.ExportQuery;
import jalnoren.pki.api.transfer.ImportPolicy;

/**
 * Import/export operations for certificates, keys, CA materials, and inventory items.
 *
 * <p>Format support is pluggable: parsing/encoding belongs to providers.</p>
 */
public interface ImportExportService {

  /**
   * Only credential import takes a FormatId; CA certificate import is instead tied to an existing
   * caId.
   */
  PkiId importCredential(FormatId formatId, EncodedObject input, ImportPolicy policy);

  PkiId importCaCertificate(PkiId caId, EncodedObject input, ImportPolicy policy);

  /**
   * Revocations arrive as a record, not as encoded bytes, so no format is needed.
   */
  PkiId importRevocation(RevokedRecord record, ImportPolicy policy);

  ExportArtifact exportCredentials(ExportQuery query, ExportFormat format);

  ExportArtifact exportRevocations(ExportQuery query, ExportFormat format);

  ExportArtifact exportCa(PkiId caId, ExportFormat format);
}
