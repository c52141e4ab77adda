package jalnoren.pki.api.request;

/**
 * Store policy for incoming certification requests.
 */
public enum RequestStorePolicy {
  /**
   * Three mutually exclusive choices for persisting incoming certification requests.
   */
  STORE_ALWAYS,
  STORE_ON_ISSUE,
  DO_NOT_STORE
}
