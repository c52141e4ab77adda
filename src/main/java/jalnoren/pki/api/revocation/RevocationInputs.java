package jalnoren.pki.api.revocation;

/**
 * Inputs to evaluate a revocation against policy.
 */
public record RevocationInputs(RevokeCommand command) {

  public RevocationInputs {
    if (command == null) throw new IllegalArgumentException("command must not be null");
  }
}
