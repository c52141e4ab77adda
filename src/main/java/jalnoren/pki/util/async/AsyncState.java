/*
 * Lifecycle states of an async operation, from submission to end.
 */
package jalnoren.pki.util.async;

public enum AsyncState {
    SUBMITTED,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELLED,
    EXPIRED
}
