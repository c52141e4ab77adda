package jalnoren.pki.api;

import jalnoren.pki.api.backup.BackupArtifact;
import jalnoren.pki.api.backup.BackupRequest;
import jalnoren.pki.api.backup.BackupVerificationReport;
import jalnoren.pki.api.backup.RestoreReport;
import jalnoren.pki.api.backup.RestoreRequest;

/**
 * Backup/restore is treated as a privileged, audited operation. The PKI framework should provide
 * consistent semantics and integrity checks, but destination storage (filesystem/S3) is provider-specific.
 */
public interface BackupService {

  /**
   * A backup is created from a request and produces an artifact that verifyBackup and restore
   * requests can refer to later.
   */
  BackupArtifact createBackup(BackupRequest request);

  RestoreReport restoreBackup(RestoreRequest request);

  /**
   * Takes the artifact itself rather than a request, so a backup can be checked without restoring
   * it.
   */
  BackupVerificationReport verifyBackup(BackupArtifact artifact);
}
