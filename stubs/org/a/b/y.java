package org.a.b;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a host. Only its name is used.
 */
public class y {
}
