/*
 * Declares the registry of certificate profiles, in which get and retire look a profile up by its
 * name string.
 */
package jalnoren.pki.api;

import java.util.List;

import jalnoren.pki.api.profile.CertificateProfile;
import jalnoren.pki.api.profile.ProfileQuery;

/**
 * Manages certificate/CRL profiles as first-class objects.
 */
public interface ProfileService {

  void register(CertificateProfile profile);

  CertificateProfile get(String profileName);

  List<CertificateProfile> list(ProfileQuery query);

  void retire(String profileName, String reason);
}
