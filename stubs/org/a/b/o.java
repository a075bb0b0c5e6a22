package org.a.b;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a header. Only its name is used.
 */
public class o {
}
