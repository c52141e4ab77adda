package jalnoren.pki.api.backup;

import jalnoren.pki.api.attr.AttributeSet;

/**
 * Request to create a backup snapshot.
 *
 * @param label human label
 * @param attributes backup creation attributes
 */
public record BackupRequest(
        String label,
        AttributeSet attributes) {

    /**
     * A whitespace-only label is rejected just like an empty one. The attributes must always be
     * supplied, even when no creation options apply.
     */
    public BackupRequest {
        if (label == null || label.isBlank()) {
            throw new IllegalArgumentException("label must not be null/blank");
        }
        if (attributes == null) {
            throw new IllegalArgumentException("attributes must not be null");
        }
    }
}
