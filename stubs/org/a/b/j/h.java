package org.a.b.j;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: an execution context. Only its name is used.
 */
public class h {
}
