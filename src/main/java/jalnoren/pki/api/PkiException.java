/*
 * Unchecked base exception for the framework, and every instance carries a non-blank message.
 */
package jalnoren.pki.api;

/**
 * Base exception type for the PKI framework.
 */
public class PkiException extends RuntimeException {

  private static final long serialVersionUID = 759504279718537161L;

  public PkiException(final String message) {
    super(requireNonBlank(message, "message"));
  }

  public PkiException(final String message, final Throwable cause) {
    super(requireNonBlank(message, "message"), cause);
  }

  /**
   * Both constructors call this as super's argument, so a null or blank message throws
   * IllegalArgumentException instead.
   */
  private static String requireNonBlank(final String v, final String name) {
    if (v == null || v.isBlank()) {
      throw new IllegalArgumentException(name + " must not be null/blank");
    }
    return v;
  }
}
