/*
 * Stability levels, one of which every AttributeDefinition must carry.
 */
package jalnoren.pki.api.attr;

public enum AttributeStability {
  STABLE,
  EXPERIMENTAL,
  DEPRECATED
}
