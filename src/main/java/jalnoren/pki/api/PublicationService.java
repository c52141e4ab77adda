package jalnoren.pki.api;

import java.util.List;

import jalnoren.pki.api.publication.PublicationQuery;
import jalnoren.pki.api.publication.PublicationRecord;
import jalnoren.pki.api.publication.PublicationResult;
import jalnoren.pki.api.publication.PublicationTarget;

/**
 * Publishes objects and status materials to configured targets (LDAP, filesystem, HTTP/CDN) in a consistent way.
 *
 * <p>Message formats (LDAP) and transport protocols are provider-specific; the API describes intent.</p>
 */
public interface PublicationService {

  /**
   * Each call names one target; publishing to several targets takes one call per target.
   */
  PublicationResult publishCredential(PkiId credentialId, PublicationTarget target);

  PublicationResult publishCaMaterials(PkiId caId, PublicationTarget target);

  PublicationResult publishStatusObject(PkiId statusObjectId, PublicationTarget target);

  List<PublicationRecord> listPublications(PublicationQuery query);
}
