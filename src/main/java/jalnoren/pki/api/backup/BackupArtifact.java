package jalnoren.pki.api.backup;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.PkiId;

/**
 * One backup artifact.
 *
 * @param backupId backup id
 * @param payload encoded payload
 */
public record BackupArtifact(
        PkiId backupId,
        EncodedObject payload) {

    /**
     * An artifact cannot exist without both its id and its encoded payload, so consumers need not
     * check either for null.
     */
    public BackupArtifact {
        if (backupId == null) {
            throw new IllegalArgumentException("backupId must not be null");
        }
        if (payload == null) {
            throw new IllegalArgumentException("payload must not be null");
        }
    }
}
