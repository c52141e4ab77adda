/*
 * Stand-in for the outside library jalnoren.core, which cannot be had here: a small working
 * replacement written from this project's calls (see README.md, "stubs/").
 */
package jalnoren.core;

/** What a crypto context is created for. */
public enum KeyUsage {
    SIGN,
    VERIFY
}
