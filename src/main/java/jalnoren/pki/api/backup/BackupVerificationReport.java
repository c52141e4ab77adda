package jalnoren.pki.api.backup;

import java.util.List;

/**
 * Backup verification report.
 *
 * @param valid true if backup is valid
 * @param issues validation issues
 */
public record BackupVerificationReport(
        boolean valid,
        List<String> issues) {

    /**
     * Only issues is checked. The contents of the list are never compared against valid.
     */
    public BackupVerificationReport {
        if (issues == null) {
            throw new IllegalArgumentException("issues must not be null");
        }
    }
}
