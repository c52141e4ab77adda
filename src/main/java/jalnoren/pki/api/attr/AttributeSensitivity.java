/*
 * Sensitivity levels, one of which every AttributeDefinition must carry.
 */
package jalnoren.pki.api.attr;

public enum AttributeSensitivity {
  PUBLIC,
  INTERNAL,
  SENSITIVE,
  SECRET
}
