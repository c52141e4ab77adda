package jalnoren.pki.api.backup;

import jalnoren.pki.api.attr.AttributeSet;

/**
 * Request to restore from backup artifact.
 *
 * @param artifact backup artifact
 * @param attributes restore attributes
 */
public record RestoreRequest(
        BackupArtifact artifact,
        AttributeSet attributes) {

    /**
     * Both the artifact and the restore attributes must be present. The artifact's own id and
     * payload checks already ran when it was constructed.
     */
    public RestoreRequest {
        if (artifact == null) {
            throw new IllegalArgumentException("artifact must not be null");
        }
        if (attributes == null) {
            throw new IllegalArgumentException("attributes must not be null");
        }
    }
}
