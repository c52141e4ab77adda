/*
 * Lists the destinations an attribute's access policy may permit.
 */
package jalnoren.pki.api.attr;

public enum AttributeExportTarget {
  API,
  UI,
  LDAP,
  BACKUP,
  DIAGNOSTICS
}
