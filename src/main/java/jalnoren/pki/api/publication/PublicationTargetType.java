/*
 * Kinds of destination that a publication target can have.
 */
package jalnoren.pki.api.publication;

public enum PublicationTargetType {
  FILESYSTEM,
  LDAP,
  HTTP,
  OBJECT_STORE,
  CUSTOM
}
