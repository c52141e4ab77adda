/*
 * Filter for looking up profiles by format, profile id and active state, with each criterion
 * optional.
 */
package jalnoren.pki.api.profile;

import java.util.Optional;

import jalnoren.pki.api.FormatId;

public record ProfileQuery(
    Optional<FormatId> formatId,
    Optional<String> profileId,
    Optional<Boolean> activeOnly
) {

  /**
   * Each unused criterion must be Optional.empty(); any null field fails with one shared message.
   */
  public ProfileQuery {
    if (formatId == null || profileId == null || activeOnly == null) {
      throw new IllegalArgumentException("optional fields must not be null");
    }
  }
}
