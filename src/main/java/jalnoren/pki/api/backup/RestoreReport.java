package jalnoren.pki.api.backup;

import java.util.List;

import jalnoren.pki.api.PkiId;

/**
 * Restore operation report.
 *
 * @param restoreId restore operation id
 * @param success success flag
 * @param warnings warnings
 * @param errors errors
 */
public record RestoreReport(
        PkiId restoreId,
        boolean success,
        List<String> warnings,
        List<String> errors) {

    /**
     * Both lists are required even when there is nothing to report. The success flag is not
     * checked against whether errors is empty.
     */
    public RestoreReport {
        if (restoreId == null) {
            throw new IllegalArgumentException("restoreId must not be null");
        }
        if (warnings == null) {
            throw new IllegalArgumentException("warnings must not be null");
        }
        if (errors == null) {
            throw new IllegalArgumentException("errors must not be null");
        }
    }
}
