package org.a.b;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a request line. Only its name is used.
 */
public class j_2 {
}
